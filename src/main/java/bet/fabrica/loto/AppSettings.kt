/*
 * Settings from the settings call: app version, optional site label and logo URL, printer logo,
 * footers, enabled modules, permissions and modalities.
 */
package bet.fabrica.loto

data class AppSettings(
    val app_version: String,
    val site_label: String?,
    val logo_url: String?,
    val logo_printer_content: String,
    val loto_footer: String,
    val traditional_footer: String,
    val modules: List<String>,
    val permissions: List<String>,
    val available_modalities: List<ModalityItem>
)
