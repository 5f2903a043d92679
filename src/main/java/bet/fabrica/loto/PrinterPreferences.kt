/*
 * Stores printer connection details, the user token, the operator, fbapp_id, the traditional bet
 * format and an accent-stripping flag in a Preferences DataStore named "printer_prefs". Save and
 * delete methods run suspending edit transactions. Load methods read one snapshot with first(),
 * while getToken returns a Flow that keeps emitting as the store changes. A key that was never
 * saved reads back as null, except the accent flag, which falls back to false.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Расширение для доступа к DataStore
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "printer_prefs")

class PrinterPreferences(private val context: Context) {
    // The preferencesDataStore delegate keeps one store per file name in the process, so every
    // PrinterPreferences instance reads and writes the same data.
    private val dataStore: DataStore<Preferences> = context.dataStore

    // Ключи
    companion object {
        private val PRINTER_NAME_KEY = stringPreferencesKey("printer_name")
        private val PRINTER_ADDRESS_KEY = stringPreferencesKey("printer_address")
        private val USER_TOKEN_KEY = stringPreferencesKey("user_token")
        private val OPERATOR_KEY = stringPreferencesKey("operator")
        private val FBAPP_ID_KEY = stringPreferencesKey("fbapp_id")
        private val TRADITIONAL_BET_FORMAT_KEY = stringPreferencesKey("traditional_bet_format")
        private val PRINTER_STRIP_ACCENTS_KEY = booleanPreferencesKey("printer_strip_accents")
    }

    // Сохраниение токена пользователя
    suspend fun saveUSerToken(token:String){
        dataStore.edit {prefs->prefs[USER_TOKEN_KEY]=token}
    }

    // Сохранение имени и адреса принтера
    suspend fun savePrinterConnection(name: String, address: String) {
        // Both keys are written in one transaction, so a reader never sees a new address paired
        // with the old name.
        dataStore.edit { prefs ->
            prefs[PRINTER_ADDRESS_KEY] = address
            prefs [PRINTER_NAME_KEY] = name
        }
    }

    //Сохранение оператора
    suspend fun saveOperator(operator: String){
        dataStore.edit {prefs->prefs[OPERATOR_KEY]=operator}
    }
    // Удаление оператора
    suspend fun deleteOperator(){
        // Removing a key that is absent leaves the store unchanged; after removal, loadOperator
        // returns null.
        dataStore.edit {prefs->prefs.remove(OPERATOR_KEY)}
    }

    //Сохранение fbapp_id
    suspend fun saveFbAppId(token: String){
        dataStore.edit {prefs->prefs[FBAPP_ID_KEY] = token}
    }

    // Удаление fbapp_id
    suspend fun deleteFbAppId(){
        dataStore.edit { prefs-> prefs.remove(FBAPP_ID_KEY) }
    }

    // Загрузка сохраненного принтера
    suspend fun loadSavedPrinter(): String? {
        // Reads the address key, the same key that loadPrinterAddress reads.
        return dataStore.data.first()[PRINTER_ADDRESS_KEY]
    }

    // Метод для observing token
    fun getToken(): Flow<String?> {
        // Emits the current token, then again after every edit to any key, so the same token value
        // may be emitted more than once.
        return dataStore.data.map { it[USER_TOKEN_KEY] }
    }

    // Метод для immediate access (suspend)
    suspend fun loadToken(): String? {
        // first() suspends until the file has been read, then stops collecting, so the result is a
        // one-time snapshot.
        return dataStore.data.first()[USER_TOKEN_KEY]
    }

    // Метод для получения адреса
    suspend fun loadPrinterAddress(): String? {
        return dataStore.data.first()[PRINTER_ADDRESS_KEY]
    }

    // Метод для получения имени
    suspend fun loadPrinterName(): String? {
        return dataStore.data.first()[PRINTER_NAME_KEY]
    }

    // Метод для получения fbapp_id
    suspend fun loadFbAppId(): String? {
        return dataStore.data.first()[FBAPP_ID_KEY]
    }

    // Загрузка оператора
    suspend fun loadOperator(): String? {
        return dataStore.data.first()[OPERATOR_KEY]
    }

    suspend fun saveTraditionalBetFormat(format: String) {
        dataStore.edit { prefs -> prefs[TRADITIONAL_BET_FORMAT_KEY] = format }
    }

    suspend fun loadTraditionalBetFormat(): String? {
        return dataStore.data.first()[TRADITIONAL_BET_FORMAT_KEY]
    }

    suspend fun savePrinterStripAccents(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[PRINTER_STRIP_ACCENTS_KEY] = enabled }
    }

    suspend fun loadPrinterStripAccents(): Boolean {
        // With no flag stored, accents are not stripped.
        return dataStore.data.first()[PRINTER_STRIP_ACCENTS_KEY] ?: false
    }
}
