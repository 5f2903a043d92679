/*
 * Builds the printer settings screen and its Bluetooth helpers. It tracks whether the adapter is
 * on through a broadcast receiver, asks for the runtime permissions that fit the running Android
 * version, lists bonded devices, and stores the chosen device through the auth model. The auth
 * model's printer flows (name, address, mode and busy flag) are collected as state, so saving a
 * device recomposes the header and feeds the test print. The test print picks an ESC/POS Bluetooth
 * path, a Sunmi path or a Positivo path from the mode string. Each path raises the shared busy
 * flag before its print call and lowers it afterwards. Until the permissions are granted, the
 * screen shows only a notice instead of the controls.
 */
@file:OptIn(ExperimentalPermissionsApi::class)

package bet.fabrica.loto

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Yellow100
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.rememberPermissionState

/**
 * Acts on a switch tap rather than on the switch's new value, because the visible state comes from
 * rememberBluetoothOnOff and not from here. For example, on Android 13 or later both on and off
 * open the system Bluetooth settings. On Android 12 or earlier an enabled adapter is turned off
 * directly, and a disabled one gets the system enable request.
 */
fun handleBluetooth(context: Context, bluetoothAdapter: BluetoothAdapter?) {
    // A null adapter means the device has no Bluetooth, so nothing further is tried.
    if (bluetoothAdapter == null) {
        Toast.makeText(context, "Bluetooth não suportado neste dispositivo.", Toast.LENGTH_SHORT).show()
        return
    }

    // From API 31 the connect permission is checked first; without it none of the calls below are
    // made and only a toast is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
        Toast.makeText(context, "Permissão de Bluetooth não concedida.", Toast.LENGTH_SHORT).show()
        return
    }

    if (bluetoothAdapter.isEnabled) {
        // From API 33 the app opens the settings screen instead of switching the adapter itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                // NEW_TASK lets startActivity work when the context passed in is not an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } else {
            // Android 12 e versões anteriores
            bluetoothAdapter.disable()
        }
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } else {
            // Below API 33 a disabled adapter is turned on through the system enable dialog, and
            // its result is not read here.
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }
}


/**
 * Returns a state that starts from the adapter's current isEnabled (false when there is no
 * adapter). It then follows ACTION_STATE_CHANGED broadcasts for as long as the caller stays in
 * composition.
 */
@Composable
fun rememberBluetoothOnOff(): State<Boolean> {
    val context = LocalContext.current
    val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }
    val isBluetoothEnabled = remember { mutableStateOf(bluetoothAdapter?.isEnabled == true) }

    // Keyed on Unit, so the receiver is registered once when the caller enters composition and
    // unregistered in onDispose when it leaves.
    DisposableEffect(Unit) {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Atualiza o estado quando o Bluetooth é ligado ou desligado
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra falls back to ERROR. Only STATE_ON maps to true, so TURNING_ON,
                // TURNING_OFF, OFF and ERROR all show the switch as off.
                val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                isBluetoothEnabled.value = state == BluetoothAdapter.STATE_ON
            }
        }

        // The same composition context is used to register and, in onDispose, to unregister, so
        // both calls act on one context.
        context.registerReceiver(receiver, filter)

        onDispose {
            context.unregisterReceiver(receiver)
        }
    }

    return isBluetoothEnabled
}



/**
 * On API 31+, a tap with the connect permission missing requests that permission and stops there.
 * A later tap asks the system to enable a disabled adapter, or shows a toast when the adapter is
 * already on or absent.
 */
@Composable
fun BluetoothPermissionAndEnableButton(activity: Activity) {
    val context = LocalContext.current
    val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }

    val permissionState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        rememberPermissionState(Manifest.permission.BLUETOOTH_CONNECT)
    } else null

    val requestEnableBluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Resultado pode ser tratado aqui se necessário
        }

    Button(onClick = {
        // Solicita permissão se necessário
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && permissionState != null && permissionState.status.isGranted.not()) {
            // The tap ends after the request, so the user taps again once the dialog is answered.
            permissionState.launchPermissionRequest()
            return@Button
        }

        // Ativa o Bluetooth se estiver desligado
        if (bluetoothAdapter?.isEnabled == false) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            requestEnableBluetoothLauncher.launch(enableBtIntent)
        } else {
            Toast.makeText(context, "Bluetooth já está ativo ou não necessário", Toast.LENGTH_SHORT).show()
        }
    }) {
    }
}

/**
 * Requests the version's Bluetooth permissions when first composed and again on each tap of the
 * button. onPermissionsGranted is invoked from composition, so it runs on every recomposition
 * while all permissions are granted.
 */
@Composable
fun RequestBluetoothPermissions(onPermissionsGranted: () -> Unit) {
    val context = LocalContext.current
    val permissions = getBluetoothPermissionsForCurrentVersion()
    val multiplePermissionsState = rememberMultiplePermissionsState(permissions)

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the automatic request happens once per entry into composition, not on
        // each recomposition.
        multiplePermissionsState.launchMultiplePermissionRequest()
    }

    if (multiplePermissionsState.allPermissionsGranted) {
        onPermissionsGranted()
    } else {
        Column(
            verticalArrangement = Arrangement.Top ,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Permissões necessárias para usar o Bluetooth")
            Button(onClick = { multiplePermissionsState.launchMultiplePermissionRequest() }) {
            }
        }
    }
}

/**
 * Below API 31 it reports true; otherwise both connect and scan must be granted. The remember has
 * no key, so the check runs once when first composed and its result is kept while the call stays
 * in composition.
 */
@Composable
fun hasBluetoothPermission(): Boolean {
    val context = LocalContext.current

    return remember {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            true // Antes do Android 12, não precisa de permissões específicas
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
        }
    }
}





/**
 * Prefers the adapter from the BluetoothManager system service and falls back to the static
 * default adapter. It returns null when neither yields one.
 */
fun getCompatibleBluetoothAdapter(context: Context): BluetoothAdapter? {
    val bluetoothManager = context.getSystemService(
        Context.BLUETOOTH_SERVICE
    ) as? BluetoothManager

    // 1. Tente usar o BluetoothManager
    bluetoothManager?.adapter?.let { return it }

    // 2. Fallback para o método legado
    return BluetoothAdapter.getDefaultAdapter()
}


// Teste  Isolado:
fun testBluetoothAdapter(): BluetoothAdapter? {
    // Reads the default adapter directly and logs it, without the manager lookup that
    // getCompatibleBluetoothAdapter does.
    val adapter = BluetoothAdapter.getDefaultAdapter()
    Log.d("BluetoothTest", "Adapter direto: $adapter")
    return adapter
}



/**
 * Tela de Ajustes da Impressora
 * @param navController (opcional) Controlador de navegação
 */
@Composable
fun PrinterSettingScreen(navController: NavController? = null) {
    

    // Supplies the printer flows and savePrinter; every printer choice on this screen is read from
    // it and written to it.
    val modelAuth = LocalAuth.current
    val context = LocalContext.current


    // The printer helpers are remembered, so the same instances are kept across recompositions;
    // the Sunmi one is unbound in the DisposableEffect below.
    val positivoPrinterHelper = remember { PositivoPrinterHelper(context) }

    val sunmiPrinter = remember { SunmiPrinter(context) }

    // Armazena o status do Bluetooth (ligado/desligado)
    val isBluetoothEnabled = rememberBluetoothOnOff()

    // Instância da classe PrinterJava para impressão Bluetooth
    val printerJava = PrinterJava()

    // Obtém as permissões Bluetooth necessárias com base na versão do Android
    val bluetoothPermissions = remember { getBluetoothPermissionsForCurrentVersion() }

    // Estado para acompanhar as permissões Bluetooth
    val permissionsState = rememberMultiplePermissionsState(bluetoothPermissions)

    // Read on each composition, so granting in the system dialog shows the controls at once. An
    // empty list (below API 23) counts as granted because nothing can be requested at runtime.
    val hasPermission = bluetoothPermissions.isEmpty() || permissionsState.allPermissionsGranted

    // Looked up once per entry into composition. It may be null on hardware without Bluetooth, and
    // handleBluetooth and searchPairedDevices both accept null.
    val bluetoothAdapter = remember { getCompatibleBluetoothAdapter(context) }

    PositivoPrinterHelper(context)

    // Solicita permissões necessárias automaticamente ao abrir a tela
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. The request is launched only when at least one
        // permission is still missing, and below API 23 there is nothing to ask for.
        if (bluetoothPermissions.isNotEmpty()) {
            if (permissionsState.permissions.any { !it.status.isGranted }) {
                permissionsState.launchMultiplePermissionRequest()
            }
        } else {
            Log.d("Bluetooth", "Versão antiga — não requer permissões em tempo de execução.")
        }
    }

    // Libera a impressora Sunmi ao sair da tela
    DisposableEffect(Unit) {
        // Unbinds the remembered Sunmi helper each time the screen leaves composition, whichever
        // way it leaves.
        onDispose {
            sunmiPrinter.unbind()
        }

    }

    // Lista de dispositivos pareados via Bluetooth
    val pairedDevices = remember { mutableStateListOf<BluetoothDevice>() }

    // collectAsState turns each auth-model flow into Compose state, so later savePrinter or
    // setPrinterWork calls recompose whatever reads these values.
    val printerName = modelAuth.printerName.collectAsState()
    val printerAddress = modelAuth.printerAddress.collectAsState()
    val printerOn = modelAuth.printerOnWork.collectAsState()
    val printerMode :  State<String> = modelAuth.printerMode.collectAsState()


    // Interface da tela
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 25.dp, vertical = 15.dp)
                .padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            when {
                // While any required permission is missing, only this notice is shown. The
                // controls appear on the recomposition after a grant.
                !hasPermission -> {

                    Text("Permissão de Bluetooth necessária.", style = MaterialTheme.typography.headlineSmall)

                }

                else -> {

                    // Linha que mostra se o Bluetooth está ativado/desativado
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween // "SpaceBetween" separa texto e Switch
                    ) {
                        Text(
                            text =  "BLUETOOTH ATIVO:",
                            style = MaterialTheme.typography.bodyLarge
                        )

                        // checked mirrors the broadcast-driven state, and a tap only starts
                        // handleBluetooth. The switch therefore moves only when the adapter
                        // actually changes state.
                        Switch(
                            checked = isBluetoothEnabled.value,
                            onCheckedChange = {
                                handleBluetooth(context, bluetoothAdapter)
                            }
                        )

                    } // linha swith


                    Spacer(Modifier.size(30.dp))

                    // Linha com o botão que busca dispositivos pareados
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The button stays clickable when Bluetooth is off; in that case
                        // searchPairedDevices shows a toast instead of listing devices.
                        Button(
                            onClick = {
                                searchPairedDevices(
                                    hasPermission,
                                    context,
                                    isBluetoothEnabled,
                                    bluetoothAdapter,
                                    pairedDevices
                                )
                            },
                            modifier = Modifier.then(if (isBluetoothEnabled.value) Modifier else Modifier.alpha(0.65f)), // Reduz a opacidade, simulando um botão desativado
                            shape = RoundedCornerShape(3.dp),
                            contentPadding = PaddingValues(horizontal = 50.dp, vertical = 5.dp)
                        ) {
                            Text(
                                text = "ACHAR IMPRESSORA"
                            )

                        }

                    }

                    Spacer(Modifier.size(30.dp))

                    // exibição do modo da impressora
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {

                        // Shows the mode label from translateModeName; for example, mode "sunmi"
                        // appears as "MODO: ECHO".
                        Text(
                            text = "MODO: "+translateModeName(printerMode)
                        )

                    }

                    Spacer(Modifier.size(10.dp))


                    // cabecalho de exibição da impressorar definida
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Only the ESC/POS mode depends on a saved Bluetooth device; the other
                        // modes show a fixed label. A device saved with an unknown name is stored
                        // as "", so it reads NÃO CONECTADO here even though an address is saved.
                        if (printerMode.value == "esc/pos") {
                            if (printerName.value.isNotEmpty()) {
                                Text(
                                    text = "DISPOSITIVO: " + printerName.value
                                )
                            } else {
                                Text(
                                    text = "NÃO CONECTADO"
                                )
                            }
                        } else {
                            Text(
                                text = "DEFINIDO"
                            )
                        }

                    }



                    // The test print below gets the state objects themselves, so handlePrinterTest
                    // reads the mode, address and Bluetooth state current at tap time.
                    Spacer(Modifier.size(30.dp))

                    // Botão de TESTE DE IMPRESSÃO
                    Button(
                        onClick = {
                            handlePrinterTest(
                                printerMode,
                                hasPermission,
                                context,
                                isBluetoothEnabled,
                                printerAddress,
                                modelAuth,
                                printerJava,
                                sunmiPrinter,
                                positivoPrinterHelper
                            )
                        },
                        shape = RoundedCornerShape(3.dp),
                        contentPadding = PaddingValues(horizontal = 50.dp, vertical = 5.dp)
                    ) {

                        Text(
                            text = "IMPRESSÃO TESTE"
                        )
                    }



                    Spacer(Modifier.size(30.dp))

                    // This header is always shown, even before any search.
                    Text(
                        text = "Encontrados:",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Yellow100)
                            .padding(horizontal = 5.dp, vertical = 10.dp)


                    )

                    // Exibe os dispositivos pareados encontrados
                    pairedDevices.let{

                        // An empty list (no search yet, or no bonded devices) shows nothing under
                        // the header.
                        if (it.isNotEmpty()){
                            it.forEach { it ->

                                Column(
                                    modifier = Modifier.clickable {
                                        // Saving name and address through modelAuth updates the
                                        // printerName and printerAddress flows, which refreshes
                                        // the header above and the address used by the test print.
                                        // A device whose name is not known has a null name, kept
                                        // as "".
                                        val deviceName = it.name ?: ""
                                        // The address is the key that the ESC/POS test print uses
                                        // later.
                                        val deviceAddress = it.address
                                        modelAuth.savePrinter(deviceName,deviceAddress)
                                        Toast.makeText(context, "Impressora definida", Toast.LENGTH_SHORT).show()
                                    },
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Spacer(Modifier.size(10.dp))
                                    Text(
                                        text = it.name ?: ""
                                    )
                                    Spacer(Modifier.size(5.dp))
                                    Text(
                                        text = it.address,
                                        fontSize = 12.sp
                                    )

                                    Spacer(Modifier.size(5.dp))
                                    HorizontalDivider(color = Color.DarkGray, thickness = 1.dp)
                                }
                            }
                        }

                    } // pairedDevices pareadas

                }
            }

        } // Column - vertial
    } // box
} // Tela

// Retorna as permissões necessárias com base na versão do Android
private fun getBluetoothPermissionsForCurrentVersion(): List<String> {
    // For example, API 31+ asks for scan and connect, API 23 to 30 asks for coarse and fine
    // location instead, and below API 23 the list is empty. This list is used both by the screen
    // and by RequestBluetoothPermissions.
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        else -> emptyList()
    }
}


// Função para buscar dispositivos Bluetooth pareados
private fun searchPairedDevices(
    hasPermission: Boolean,
    context: Context,
    isBluetoothEnabled: State<Boolean>,
    bluetoothAdapter: BluetoothAdapter?,
    pairedDevices: SnapshotStateList<BluetoothDevice>
) {
    // Checks run in order: permission first, then adapter on. Each failure only shows a toast and
    // leaves the current list unchanged.
    if (!hasPermission) {
        Toast.makeText(context, "Permissão de Bluetooth não concedida.", Toast.LENGTH_SHORT).show()
        return
    }

    if (!isBluetoothEnabled.value) {
        Toast.makeText(context, "Bluetooth está desativado.", Toast.LENGTH_SHORT).show()
        return
    }

    // bondedDevices lists already paired devices only, and no discovery is started. A null adapter
    // or a null set yields an empty list.
    val devices = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
    // Clearing before adding replaces the contents, so repeated taps never duplicate entries. The
    // state list change recomposes the device list on the screen.
    pairedDevices.clear()
    pairedDevices.addAll(devices)
    Log.d("Bluetooth", "Dispositivos pareados encontrados: ${devices.size}")
}

// Traduz o modo da impressora para texto amigável
private fun translateModeName(printerMode: State<String>): String {
    // Any mode other than "esc/pos" or "sunmi", including "positivo", is shown as "DELTA".
    return when {
        printerMode.value == "esc/pos" -> "BLE" // BLE > Bluetooth
        printerMode.value == "sunmi"   -> "ECHO"
        else                           -> "DELTA"
    }
}

// Realiza teste de impressão conforme o modo selecionado
private fun handlePrinterTest(
    printerMode: State<String>,
    hasPermission: Boolean,
    context: Context,
    isBluetoothEnabled: State<Boolean>,
    printerAddress: State<String>,
    modelAuth: AuthViewModel,
    printerJava: PrinterJava,
    sunmiPrinter: SunmiPrinter,
    positivoPrinterHelper: PositivoPrinterHelper
) {
    // Modes other than the three handled ones do nothing. Each branch rejects the tap while
    // printerOnWork is true, then raises the flag before the print call and lowers it after that
    // call returns.
    when (printerMode.value) {

        "esc/pos" -> {
            // ESC/POS prints over Bluetooth, so only this branch needs permission, an enabled
            // adapter and a saved address. The checks stop at the first failure with a toast.
            if (!hasPermission) {
                Toast.makeText(context, "Permissão de Bluetooth não concedida.", Toast.LENGTH_SHORT).show()
                return
            }

            if (!isBluetoothEnabled.value) {
                Toast.makeText(context, "Bluetooth está desativado.", Toast.LENGTH_SHORT).show()
                return
            }

            if (printerAddress.value.isEmpty()) {
                Toast.makeText(context, "IMPRESSORA NÃO DEFINIDA", Toast.LENGTH_SHORT).show()
                return
            }

            if (modelAuth.printerOnWork.value) {
                Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
                return
            }

            modelAuth.setPrinterWork(true)
            // Prints to the address saved from the paired-device list.
            printerJava.printReceipt(printerAddress.value)
            modelAuth.setPrinterWork(false)
        }

        "sunmi" -> {
            if (modelAuth.printerOnWork.value) {
                Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
                return
            }

            modelAuth.setPrinterWork(true)
            sunmiPrinter.printReceipt()
            modelAuth.setPrinterWork(false)
        }

        "positivo" -> {
            if (modelAuth.printerOnWork.value) {
                Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
                return
            }

            modelAuth.setPrinterWork(true)
            positivoPrinterHelper.printReceipt()
            modelAuth.setPrinterWork(false)
        }
    }
}
