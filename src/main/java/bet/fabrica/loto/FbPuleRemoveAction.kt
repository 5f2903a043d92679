/*
 * Callable that passes the held item's id to handleRemove.
 */
package bet.fabrica.loto

class FbPuleRemoveAction(
    private val item: JbPuleItem,
    private val authViewModel: AuthViewModel
) : () -> Unit {
    override fun invoke() {
        handleRemove(authViewModel, item.id)
    }
}
