/*
 * Holds the signed-in session, printer choice, saved settings and the bet slips being built on the
 * game screens, each kept in a MutableStateFlow and exposed through a read-only StateFlow for
 * screens to collect. Two init blocks restore values from PrinterPreferences in coroutines.
 * Setters that persist a value change the flow first and then write it through in viewModelScope.
 * checkPrinterSupport probes for a Sunmi printer service, falls back to a Positivo one and
 * otherwise leaves printerMode on "esc/pos". The jb, loto, 2p500 and fb flows hold choices that
 * screens set, add to, toggle and clear step by step.
 */
package bet.fabrica.loto

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel (
    private val printerPreferences: PrinterPreferences
) : ViewModel() {
    /**
     * Restores persisted values once, when the ViewModel is created. The load is posted to the
     * main thread rather than run at once, so it never reads the flows declared below before the
     * constructor has made them.
     */
    init {
        Log.d("AUTH VIEW -INIT","")
        viewModelScope.launch(Dispatchers.Main) {
            val token = printerPreferences.loadToken()
            val address = printerPreferences.loadPrinterAddress()
            val name = printerPreferences.loadPrinterName()
            _fbappId.value = printerPreferences.loadFbAppId()
            _operator.value = printerPreferences.loadOperator().toString()
            // An empty stored token counts as no token, so user_token stays "" and a cleared
            // session is not restored as "Bearer ".
            if(token.isNullOrEmpty() == false ){
                _userToken.value =  "Bearer $token"
            }
            Log.d("AuthViewModel","Get printer saved")
            if(address.isNullOrEmpty() == false ){
                _printerAddress.value = address
                _printerName.value = name ?: ""
                _hasPrinterAddress.value = true
            }
            // Set last, after the token and printer values are written, so a collector that waits
            // for true sees them already restored.
            _isTokenLoaded.value = true

        }
    }

    /**
     * Set by login and cleared by logout; the token in _userToken is kept apart and is not touched
     * by either.
     */
    private val _user = MutableStateFlow<UserResponse?>(null)
    val user: StateFlow<UserResponse?> = _user.asStateFlow()
    private val _settings = MutableStateFlow<AppSettings?>(null)
    val appSettings: StateFlow<AppSettings?> = _settings.asStateFlow()
    private val _fbappId = MutableStateFlow<String?>(null)
    val fbAppId: StateFlow<String?> = _fbappId.asStateFlow()
    private val _operator = MutableStateFlow("")
    val operator: StateFlow<String> = _operator.asStateFlow()

    private val _logged = MutableStateFlow(false)
    val logged: StateFlow<Boolean> = _logged.asStateFlow()
    /**
     * Stays "esc/pos" until a probe sets "sunmi" or "positivo". Being internal, code elsewhere in
     * the module can also write it.
     */
    internal val _printerMode = MutableStateFlow("esc/pos")
    val printerMode: StateFlow<String> = _printerMode.asStateFlow()
    
    private val _userToken = MutableStateFlow("")
    val user_token: StateFlow<String> = _userToken.asStateFlow()

    private val _clientDefaultName = MutableStateFlow<String?>(null)
    val clientDefaultName: StateFlow<String?> = _clientDefaultName.asStateFlow()


    private val _pinGiftNumber = MutableStateFlow<String?>(null)
    val pinGiftNumber: StateFlow<String?> = _pinGiftNumber.asStateFlow()


    private val _printerAddress = MutableStateFlow<String>("")
    val  printerAddress: StateFlow<String> = _printerAddress.asStateFlow()
    private val _printerName = MutableStateFlow<String>("")
    val  printerName: StateFlow<String> = _printerName.asStateFlow()
    private val _modalities = MutableStateFlow<List<ModalityItem>>(emptyList<ModalityItem>())
    val modalities: StateFlow<List<ModalityItem>> = _modalities.asStateFlow()

    private val _two500SelectedContest = MutableStateFlow<Two500Extraction?>(null)
    val two500SelectedContest: StateFlow<Two500Extraction?> = _two500SelectedContest.asStateFlow()
    private val _two500Settings = MutableStateFlow<Two500Settings?>(null)
    val two500Settings: StateFlow<Two500Settings?> = _two500Settings.asStateFlow()
    private val _jbSettings = MutableStateFlow<JbSetting?>(null)
    val jbSettings: StateFlow<JbSetting?> = _jbSettings.asStateFlow()
    private val _lotoTicketId = MutableStateFlow<Int?>(null)
    val lotoTicketId: StateFlow<Int?> = _lotoTicketId.asStateFlow()
    private val _jbTicketId = MutableStateFlow<Int?>(null)
    val jbTicketId: StateFlow<Int?> = _jbTicketId.asStateFlow()



    private val _lotoSelected = MutableStateFlow<LotoSelected?>(null)
    val lotoSelected: StateFlow<LotoSelected?> = _lotoSelected.asStateFlow()
    private val _lotoPuleHunches = MutableStateFlow(listOf<LotoPuleHunch>())
    val lotoPuleHunches: StateFlow<List<LotoPuleHunch>> = _lotoPuleHunches.asStateFlow()
    private val _lotoPuleErrors = MutableStateFlow(listOf<LotoPuleErrorItem>())
    val lotoPuleErrors: StateFlow<List<LotoPuleErrorItem>> = _lotoPuleErrors.asStateFlow()
    private val _jbSelectedLotteries = MutableStateFlow(listOf<JbLottery>())
    val jbSelectedLotteries: StateFlow<List<JbLottery>> = _jbSelectedLotteries.asStateFlow()
    private val _jbSelectedModality = MutableStateFlow<JbModality?>(null)
    val jbSelectedModality: StateFlow<JbModality?> = _jbSelectedModality.asStateFlow()
    private val _jbHunches = MutableStateFlow<List<String>>(emptyList())
    val jbHunches: StateFlow<List<String>> = _jbHunches.asStateFlow()
    private val _jbSelectedAward = MutableStateFlow<JbModalityAward?>(null)
    val jbSelectedAward: StateFlow<JbModalityAward?> = _jbSelectedAward.asStateFlow()
    private val _jbPule = MutableStateFlow<List<JbPuleItem>>(emptyList())
    val jbPule: StateFlow<List<JbPuleItem>> = _jbPule.asStateFlow()
    private val _previousGame = MutableStateFlow<JbPreviousGame?>(null)
    val previousGame: StateFlow<JbPreviousGame?> = _previousGame.asStateFlow()



    private val _lotoPule = MutableStateFlow(listOf<LotoPuleItem>())
    val lotoPule: StateFlow<List<LotoPuleItem>> = _lotoPule.asStateFlow()
    private val _lotoReference = MutableStateFlow("")
    val lotoReference: StateFlow<String> = _lotoReference

    private val _isTokenLoaded = MutableStateFlow(false)
    val isTokenLoaded = _isTokenLoaded.asStateFlow()

    private val _hasPrinterAddress = MutableStateFlow(false)
    val hasPrinterAddress = _hasPrinterAddress.asStateFlow()
    private val _printerOnWork = MutableStateFlow(false)
    val printerOnWork = _printerOnWork.asStateFlow()


    private val _jbCopyHunches = MutableStateFlow<List<CopyBetHunch>>(emptyList())
    val jbCopyBetHunches = _jbCopyHunches.asStateFlow()
    private val _appLogoBitmap = MutableStateFlow< Bitmap?>(null)
    val appLogoBitmap = _appLogoBitmap.asStateFlow()

    /**
     * Guard for checkPrinterSupport: while true a new call returns at once, so only one probe
     * runs. Each way a probe ends sets it back to false.
     */
    var printerBound = false
    var positivoPrinterBound = false
    private var positivoBound = false
    /**
     * Binds to the Sunmi inner printer service only to learn whether it exists. A connection sets
     * printerMode to "sunmi" and unbinds. A disconnect, an exception or no answer within 1000 ms
     * moves on to checkPositivoSupport.
     */
    fun checkPrinterSupport(context: Context) {
        if (printerBound) return
        printerBound = true
        // Local flag shared by the two callbacks and the delayed check. Whichever callback fires
        // first sets it, so the timeout does not start a second Positivo probe.
        var responded = false
        try {
            InnerPrinterManager.getInstance().bindService(
                context,
                object : InnerPrinterCallback() {
                    override fun onConnected(service: SunmiPrinterService) {
                        responded = true
                        _printerMode.value =   "sunmi"
                        printerBound = false
                        // The service handle is not kept; unbinding right after connecting ends
                        // the probe.
                        InnerPrinterManager.getInstance().unBindService(
                            context,
                            this
                        )
                    }
                    override fun onDisconnected() {
                        responded = true
                        // printerBound is not reset here; checkPositivoSupport clears it on the
                        // outcomes it handles.
                        checkPositivoSupport(context)
                    }
                }
            )
            // Fall back to the Positivo check when the Sunmi service gives no answer within a second
            Handler(Looper.getMainLooper()).postDelayed({

                if (!responded) {
                    printerBound = false
                    checkPositivoSupport(context)
                }

            }, 1000)

        } catch (e: Exception) {
            // Any exception from binding is treated as no Sunmi service and goes on to the
            // Positivo probe.
            checkPositivoSupport(context)
        }
    }
    /**
     * Second stage of the probe, binding by explicit package and class name. A connection means
     * "positivo" and is unbound at once. A refused bind, a disconnect or an exception all set
     * "esc/pos". Each of these paths sets printerBound back to false.
     */
    fun checkPositivoSupport(context: Context) {
        try {
            val intent = Intent().apply {
                setClassName(
                    "com.xcheng.printerservice",
                    "com.xcheng.printerservice.PrinterService"
                )
            }
            // With BIND_AUTO_CREATE the service is started if needed. bindService returns false
            // when the component cannot be bound, which is handled just below.
            val bound = context.bindService(
                intent,
                object : ServiceConnection {

                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                        _printerMode.value =  "positivo"
                        context.unbindService(this)
                        printerBound = false
                    }
                    // Called when a bound service's process goes away, so the mode drops back to
                    // the generic "esc/pos" printer.
                    override fun onServiceDisconnected(name: ComponentName) {
                        _printerMode.value =  "esc/pos"
                        printerBound = false
                    }
                },
                Context.BIND_AUTO_CREATE
            )
            if (!bound) {
                _printerMode.value =  "esc/pos"
                printerBound = false
            }

        } catch (e: Exception) {
            _printerMode.value =  "esc/pos"
            printerBound = false
        }
    }

    /**
     * The in-memory value carries the "Bearer " prefix, but the raw token is stored. For "abc",
     * user_token becomes "Bearer abc" and preferences hold "abc". init adds the prefix back on
     * load.
     */
    fun saveToken(token: String) {
        _userToken.value = "Bearer $token"
        viewModelScope.launch {
            printerPreferences.saveUSerToken(token)
        }
    }
    /**
     * Stores "" rather than deleting the key; init reads an empty token as absent.
     */
    fun clearToken() {
        _userToken.value = ""
        viewModelScope.launch {
            printerPreferences.saveUSerToken("")

        }
    }
    /**
     * Kept and stored exactly as given, with no prefix. clearFbAppId deletes the stored key and
     * resets the flow to null.
     */
    fun saveFbAppId(token: String) {
        _fbappId.value = token
        viewModelScope.launch {
            printerPreferences.saveFbAppId(token  )
        }
    }
    fun clearFbAppId() {
        _fbappId.value = null
        viewModelScope.launch {
            printerPreferences.deleteFbAppId()
        }
    }


    /**
     * The flow changes at once; persisting runs later in viewModelScope, so a read right after
     * this may still find the old stored value.
     */
    fun saveOperator(operator: String) {
        _operator.value = operator
        viewModelScope.launch {
            printerPreferences.saveOperator(operator  )
        }
    }
    fun clearOperator() {
        _operator.value = ""
        viewModelScope.launch {
            printerPreferences.deleteOperator()
        }
    }

    /**
     * Sets hasPrinterAddress even when address is empty, whereas init sets it only for a non-empty
     * stored address.
     */
    fun savePrinter(name: String, address: String) {
        _printerAddress.value = address
        _printerName.value = name
        viewModelScope.launch {
            printerPreferences.savePrinterConnection(name,address)
        }
        _hasPrinterAddress.value = true
        Log.d("AuthViewModel","Save printer $address")
    }
    fun setModalities(list: List<ModalityItem>) {
        _modalities.value = list
    }
    /**
     * Only records the flag that screens collect; nothing in this class reads it.
     */
    fun setPrinterWork(active: Boolean) {
        _printerOnWork.value = active
    }


    fun setHunches(hunches: List<String>) {
        _jbHunches.value  = hunches
    }
    fun setJbPreviousGame(game: JbPreviousGame) {
        _previousGame.value  = game
    }



    fun set2P500Contest(contest: Two500Extraction) {
        _two500SelectedContest.value = contest
    }
    fun setSelectedModality(modality: JbModality) {
        _jbSelectedModality.value = modality
    }


    fun setLotoPuleErrors(list: List<LotoPuleErrorItem>) {
        _lotoPuleErrors.value = list
    }
    /**
     * True if any stored error has a pule equal to id. An empty error list gives false.
     */
    fun hasPuleError(id: String):Boolean {
       val item =  _lotoPuleErrors.value.find { e -> e.pule ==  id }
       return item != null
    }
    /**
     * A new list is built on each call so the StateFlow sees a value that differs and emits.
     * Duplicate items are kept.
     */
    fun addLotoPuleItem(item: LotoPuleHunch) {
        _lotoPuleHunches.value = _lotoPuleHunches.value   + item
    }

    /**
     * Removes every hunch with that id; an unknown id leaves the list unchanged.
     */
    fun removeLotoPuleItem(id: String) {
        _lotoPuleHunches.value = _lotoPuleHunches.value.filter { it.id != id }
    }
    fun dropHunches() {
        _lotoPuleHunches.value = emptyList()
    }

    fun setJbAward(award: JbModalityAward) {
        _jbSelectedAward.value = award
    }
    fun addJbPuleItem(item: JbPuleItem) {
        _jbPule.value = _jbPule.value + item
    }

    /**
     * Removes all pule items whose id matches; clearJbPule empties the list instead.
     */
    fun removeJbPuleItem(id: String) {
        _jbPule.value = _jbPule.value.filter { it.id != id }
    }
   fun clearJbPule() {
      _jbPule.value = emptyList()
   }


    fun setSelectedLoto(item: LotoSelected) {
        _lotoSelected.value = item
    }

    /**
     * Toggles a lottery, matching on the pair lottery and extraction_time only. With (A, 10h)
     * selected, passing (A, 10h) removes it and passing (A, 11h) adds it.
     */
    fun selectJbLottery(lottery: JbLottery) {
        println(lottery)
        val item =  _jbSelectedLotteries.value.find { e -> e.lottery ==  lottery.lottery && e.extraction_time == lottery.extraction_time}
        if(item != null){
            println("retira")
            _jbSelectedLotteries.value =  _jbSelectedLotteries.value.filter { !(it.lottery == lottery.lottery  &&it.extraction_time == lottery.extraction_time)  }
        }else{
            println("add")
            _jbSelectedLotteries.value =   _jbSelectedLotteries.value + lottery
        }
    }
    /**
     * Clears lotteries, hunches and award, but leaves the selected modality, the jb pule and the
     * previous game as they are.
     */
    fun resetJbSelection() {
        _jbSelectedLotteries.value = emptyList()
        _jbHunches.value = emptyList()
        _jbSelectedAward.value = null
    }
    /**
     * Sets the user before logged, so a collector reacting to logged being true finds user already
     * filled.
     */
    fun login(user: UserResponse) {
        _user.value = user
        _logged.value = true
    }

    fun logout() {
        _user.value = null
        _logged.value = false
    }
    /**
     * Changes logged without touching user, so the two can disagree until login or logout is
     * called.
     */
    fun setLogged(value: Boolean) {
        _logged.value = value
    }
    fun setLotoTicketId(id: Int) {
        _lotoTicketId.value = id
    }
    fun setJbTicketId(id: Int) {
        _jbTicketId.value = id
    }
    fun set2p500Settings(settings: Two500Settings) {
        this._two500Settings.value =  settings
    }
    /**
     * Takes null, so a caller can clear the jb settings by passing null.
     */
    fun setJbSetting(setting: JbSetting?) {
        this._jbSettings.value  = setting
    }
    fun setAppSettings(settings: AppSettings?) {
        this._settings.value =  settings
    }
    fun clearAppSettings() {
        _settings.value =  null
    }

    fun setCopyHunches(items: List<CopyBetHunch>) {
        this._jbCopyHunches.value = items
    }

    fun setAppLogoBitmap(image: Bitmap?) {
        this._appLogoBitmap.value = image
    }
    fun setClientDefaultName(name: String) {
        this._clientDefaultName.value = name
    }
    fun setPinGiftNumber(number: String) {
        this._pinGiftNumber.value = number
    }

    fun clearClientDefaultName() {
        this._clientDefaultName.value = null
    }

    fun clearPinGiftNumber() {
        this._pinGiftNumber.value = null
    }

    private val _traditionalBetFormat = MutableStateFlow(TRADITIONAL_BET_FORMAT_DEFAULT)
    val traditionalBetFormat: StateFlow<String> = _traditionalBetFormat.asStateFlow()
    private val _printerStripAccents = MutableStateFlow(false)
    val printerStripAccents: StateFlow<Boolean> = _printerStripAccents.asStateFlow()


    /**
     * Whole state of the fb bet flow. Changes go through updateFbBet or are replaced by clearFbBet
     * and restartFbBetFrom.
     */
    private val _fbBet = MutableStateFlow(FbBetState())
    val fbBet: StateFlow<FbBetState> = _fbBet.asStateFlow()
    private val _favoriteExtractions = MutableStateFlow<Set<String>>(emptySet())
    val favoriteExtractions: StateFlow<Set<String>> = _favoriteExtractions.asStateFlow()

    /**
     * The transform receives the current state and its result replaces it, for example {
     * it.copy(bet_value = 2f) }. It should return a new value rather than mutate the one it is
     * given.
     */
    fun updateFbBet(transform: (FbBetState) -> FbBetState) {
        _fbBet.value = transform(_fbBet.value)
    }
    fun clearFbBet() {
        _fbBet.value = FbBetState()
    }
    /**
     * Goes back to a step of the fb flow keeping the slip: FB_STEP_AWARDS keeps the hunches,
     * FB_STEP_MODALITIES keeps the date and lotteries, FB_STEP_LOTTERY starts the bet from zero.
     */
    fun restartFbBetFrom(step: String) {
        val bet = _fbBet.value
        // Any step other than FB_STEP_AWARDS and FB_STEP_MODALITIES takes the else branch, not
        // only FB_STEP_LOTTERY. pule_items survives all three branches.
        _fbBet.value = when (step) {
            FB_STEP_AWARDS -> bet.copy(selected_award = null, bet_value = 0f, bet_mode = FB_BET_MODE_DIVIDED)
            FB_STEP_MODALITIES -> FbBetState(bet_date = bet.bet_date, extractions = bet.extractions, pule_items = bet.pule_items)
            else -> FbBetState(pule_items = bet.pule_items)
        }
    }
    /**
     * Adds the key if absent and removes it if present. From {"a"}, toggling "b" gives {"a","b"},
     * and toggling "a" then gives {"b"}.
     */
    fun toggleFavoriteExtraction(key: String) {
        val favorites = _favoriteExtractions.value
        _favoriteExtractions.value = if (key in favorites) favorites - key else favorites + key
    }

    /**
     * Restores the settings of SettingsScreen; the printers read the accent choice from
     * PrintFormat.
     */
    init {
        viewModelScope.launch {
            // A missing stored format falls back to TRADITIONAL_BET_FORMAT_DEFAULT, the same value
            // the flow starts with.
            _traditionalBetFormat.value = printerPreferences.loadTraditionalBetFormat() ?: TRADITIONAL_BET_FORMAT_DEFAULT
            _printerStripAccents.value = printerPreferences.loadPrinterStripAccents()
            // PrintFormat.strip_accents is a shared static setting, so it is copied from the
            // loaded flow for printers that never see this ViewModel.
            PrintFormat.strip_accents = _printerStripAccents.value
        }
    }

    fun saveTraditionalBetFormat(format: String) {
        _traditionalBetFormat.value = format
        viewModelScope.launch {
            printerPreferences.saveTraditionalBetFormat(format)
        }
    }

    /**
     * Sets PrintFormat right away, so the next print uses the new choice without waiting for the
     * write to preferences.
     */
    fun savePrinterStripAccents(enabled: Boolean) {
        _printerStripAccents.value = enabled
        PrintFormat.strip_accents = enabled
        viewModelScope.launch {
            printerPreferences.savePrinterStripAccents(enabled)
        }
    }

    private val _prizeRedeem = MutableStateFlow<PrizeRedeem?>(null)
    val prizeRedeem: StateFlow<PrizeRedeem?> = _prizeRedeem.asStateFlow()
    /**
     * The extractions chosen on the results screens, as "lottery|extraction" keys.
     */
    private val _resultSelection = MutableStateFlow<Set<String>>(emptySet())
    val resultSelection: StateFlow<Set<String>> = _resultSelection.asStateFlow()
    private val _favoriteResultGroups = MutableStateFlow<Set<String>>(emptySet())
    val favoriteResultGroups: StateFlow<Set<String>> = _favoriteResultGroups.asStateFlow()

    fun setPrizeRedeem(redeem: PrizeRedeem) {
        _prizeRedeem.value = redeem
    }
    fun clearPrizeRedeem() {
        _prizeRedeem.value = null
    }
    /**
     * Same toggle as favorites but on "lottery|extraction" keys. Toggling a key twice leaves the
     * set as it was.
     */
    fun toggleResultExtraction(key: String) {
        _resultSelection.value = if (key in _resultSelection.value) _resultSelection.value - key else _resultSelection.value + key
    }
    fun clearResultSelection() {
        _resultSelection.value = emptySet()
    }
    /**
     * Toggles a group id in the favorites set. Held only in memory: unlike the printer and format
     * settings, it is not written to preferences.
     */
    fun toggleFavoriteResultGroup(id: String) {
        _favoriteResultGroups.value = if (id in _favoriteResultGroups.value) _favoriteResultGroups.value - id else _favoriteResultGroups.value + id
    }
}
