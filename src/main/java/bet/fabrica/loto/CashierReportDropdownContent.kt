/*
 * Builds the items of a module-picking dropdown in two forms: a ColumnScope extension that takes
 * its state and callbacks as parameters, and a class that holds the options and state so its
 * Content extension can run inside a menu column. Each item shows its module's label. A click
 * writes that module into the shared selected state and sets the visibility flag to false. The
 * function also passes the pick and the closing on through its two callbacks, while the class only
 * writes its two states.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.internal.Ref

/**
 * The module menu of CashierReportScreen: a pick reaches the screen through setSelectedModule and
 * closes the menu through setExpanded.
 */
@Composable
fun ColumnScope.DropdownMenuContent(
    options: List<KeyValueItem>,
    selectedModule: MutableState<KeyValueItem>,
    setSelectedModule: (KeyValueItem) -> Unit,
    dropdownVisibility: MutableState<Boolean>,
    setExpanded: (Boolean) -> Unit
) {
    // One item per option, in list order; an empty list gives an empty menu.
    options.forEach { module ->
        DropdownMenuItem(
            text = {
                Text(text = module.label)
            },
            onClick = {
                selectedModule.value = module
                setSelectedModule(module)
                dropdownVisibility.value = false
                setExpanded(false)
            }
        )
    }
}

/**
 * Content reads moduleOptions.element each time it composes, so a new list placed in the ref shows
 * only when Content composes again.
 */
class CashierReportDropdownContent(
    private val moduleOptions: Ref.ObjectRef<List<KeyValueItem>>,
    private val selectedModule: MutableState<KeyValueItem>,
    private val dropdownModality: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        moduleOptions.element.forEach { module ->
            val onClick = remember(module) {
                fun() {
                    // No callbacks are called here, so closing the menu depends on whatever reads
                    // dropdownModality.
                    selectedModule.value = module
                    dropdownModality.value = false
                }
            }
            DropdownMenuItem(
                text = {
                    Text(text = module.label)
                },
                onClick = onClick
            )
        }
    }
}
