/*
 * Hosts the app's Compose UI in a single activity. onCreate sets up analytics, lets the window
 * draw behind the system bars, colours those bars and then renders PrinterApplication.
 * PrinterApplication wraps one NavHost in AuthView. AuthView builds an AuthViewModel from
 * PrinterPreferences, exposes it through LocalAuth and withholds the whole navigation graph until
 * the view model reports its token as loaded. Every screen gets the same NavController and moves
 * between the string routes declared here, and the routes ending in a {placeholder} read that path
 * segment back from the back-stack entry's arguments.
 */
package bet.fabrica.loto

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Screens are reached only through the routes registered in PrinterApplication, so a new screen
 * needs a composable entry there before any navigate call can open it.
 */
class MainActivity : ComponentActivity() {

    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var printerPreferences: PrinterPreferences? = null
    /**
     * Nullable because getDefaultAdapter returns null on devices without Bluetooth.
     */
    private val bluetoohAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = Firebase.analytics

        // enableEdgeToEdge and setDecorFitsSystemWindows(false) both let content extend under the
        // status and navigation bars. The Box in PrinterApplication applies systemBarsPadding for
        // that reason; without it, content would sit beneath the bars.
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {

            val systemUiController = rememberSystemUiController()

            // SideEffect runs after every successful composition of this content, so both bar
            // colours are applied again on each recomposition rather than once. With darkIcons =
            // false, the bar icons are drawn light on both colours.
            SideEffect {
                systemUiController.setStatusBarColor(
                    color = Color(color = 0xFF008000),
                    darkIcons = false
                )
                systemUiController.setNavigationBarColor(
                    color = Color.Black,
                    darkIcons = false
                )
            }

            // Passes the application context, so the PrinterPreferences built in AuthView and the
            // printer check receive it rather than this activity instance.
            PrinterApplication(
                context = applicationContext
            )
        }
    }

    @Composable
    fun PrinterApplication(context: Context) {
        // One remembered controller is shared by every route, so navigate and popBackStack calls
        // from any screen act on this single back stack.
        val navController = rememberNavController()

        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
        ) {
            // NavHost sits inside AuthView, so nothing, not even the start destination, is
            // composed until the token is loaded. Until then only the empty Box is shown.
            AuthView(context = context) {
                // startDestination must name a registered route. Here it is "home", so the first
                // screen shown after the token loads is HomeScreen.
                NavHost(
                    navController = navController,
                    startDestination = "home"
                ){
                    composable(route = "home"){
                        HomeScreen(
                            controller = navController
                        )
                    }
                    composable(route = "login"){
                        LoginScreen(
                            navController = navController
                        )
                    }
                    composable(route = "modalities"){
                        SelectModalityScreen(
                            controller = navController
                        )
                    }
                    
                    // 2p500 flow
                    composable(route = "2p500-hunch"){
                        Two500HunchScreen(
                            controller = navController
                        )
                    }

                    composable(route = "2p500-pule"){
                        Two500PuleScreen(
                            controller = navController
                        )
                    }

                    composable(route = "2p500-lottery"){
                        Two500LotteryScreen(
                            controller = navController
                        )
                    }

                    composable(route = "2p500-ticket"){
                        Two500TicketScreen(
                            controller = navController
                        )
                    }

                    // Jb flow
                    composable(route = "fb-lotteries"){
                        FbLotteryScreen(
                            nav = navController
                        )
                    }

                    composable(route = "fb-modalities"){
                        FbModalityScreen(
                            controller = navController
                        )
                    }

                    composable(route = "fb-hunches"){
                        FbHunchScreen(
                            controller = navController
                        )
                    }

                    // Renders the same FbHunchScreen as "fb-hunches". The two routes show one
                    // screen under different names, each with its own back-stack entry.
                    composable(route = "jb-numeric-hunch"){
                        FbHunchScreen(
                            controller = navController
                        )
                    }

                    composable(route = "fb-awards"){
                        FbAwardScreen(
                            navController = navController
                        )
                    }

                    composable(route = "fb-amount"){
                        FbAmountScreen(
                            controller = navController
                        )
                    }

                    composable(route = "fb-pule"){
                        FbPuleScreen(controller = navController)
                    }

                    composable(route = "validate-pin"){
                        PrizeRedeemScreen(
                            navController = navController,
                        )
                    }
                    composable(route = "prize-redeem-detail"){
                        PrizeRedeemDetailScreen(controller = navController)
                    }

                    composable(route = "jb-copy-coupon"){
                        CopyJbCouponScreen(
                            controller = navController
                        )
                    }

                    composable(route = "jb-copy-lotteries"){
                        FbCopyLotteryScreen(
                            controller = navController
                        )
                    }

                    composable(route = "jb-ticket"){
                        JbTicketScreen(controller = navController)
                    }

                    // Loto flow
                    composable(route = "loto-hunch"){
                        // The loto routes reuse the 2p500 hunch and pule screens. Only the loto
                        // ticket route differs, because it carries an id in its path.
                        Two500HunchScreen(controller = navController)
                    }

                    composable(route = "loto-pule"){
                        Two500PuleScreen(controller = navController)
                    }

                    composable(route = "loto-ticket/{id}"){
                        // For a route such as "loto-ticket/42", the {id} placeholder yields the
                        // string "42". arguments is nullable, so ticketId can be null and is
                        // passed on as it is. The "2p500-ticket" entry calls Two500TicketScreen
                        // without ticketId, so that parameter has a default.
                        val ticketId = it.arguments?.getString("id")
                        Two500TicketScreen(
                            controller = navController,
                            ticketId = ticketId
                        )
                    }

                    //Printer
                    composable(route = "printer"){
                        PrinterSettingScreen(navController = navController)
                    }
                    composable(route = "tickets"){
                        TicketsScreen(controller = navController)
                    }
                    composable(route = "cashier"){
                        CashierScreen(controller = navController)
                    }
                    composable(route = "report-cashier"){
                        CashierReportScreen(controller = navController)
                    }
                    composable(route = "outdate"){
                        OutDateScreen(controller = navController)
                    }
                    composable(route = "results"){
                        ResultMenuScreen(controller = navController)
                    }
                    composable(route = "result-dates"){
                        ResultDateScreen(controller = navController)
                    }
                    composable(route = "result-extractions/{date}"){
                        // No argument type is declared, so {date} is read as a string. getString
                        // returns the raw path segment, or null when arguments is absent. The same
                        // holds for "result-draws/{date}".
                        ResultExtractionScreen(navController = navController, date = it.arguments?.getString("date"))
                    }
                    composable(route = "result-draws/{date}"){
                        ResultDrawScreen(controller = navController, date = it.arguments?.getString("date"))
                    }
                    composable(route = "regulation"){
                        RegulationScreen(controller = navController)
                    }
                     composable(route = "activation"){
                        ActiveAppScreen(controller = navController)
                    }
                    composable(route = "reset-password"){
                        ResetPasswordScreen(controller = navController)
                    }

                }
            }
        }


    }

    /**
     * Gates its content on the auth token and makes the AuthViewModel available to that content
     * through LocalAuth.
     */
    @Composable
    fun AuthView(
        context: Context,
        content: @Composable () -> Unit
    ){
        // remember keeps one PrinterPreferences for as long as AuthView stays in composition,
        // instead of constructing one on every recomposition.
        val prefs = remember {
            PrinterPreferences(context = context)
        }
        // A new factory is built on each recomposition, but viewModel() returns the AuthViewModel
        // already held in the activity's ViewModelStore. The factory is therefore used only the
        // first time, and the view model, with the prefs it was created with, survives
        // configuration changes.
        val viewModelFactory = AuthViewModelFactory(prefs = prefs)
        val authViewModel: AuthViewModel = viewModel(factory = viewModelFactory)
        // collectAsState with no initial value requires a StateFlow. Each emitted value recomposes
        // AuthView, which is how the content branch appears once the flag turns true.
        val isTokenLoaded = authViewModel.isTokenLoaded.collectAsState()
        // Called directly in the composable body, so it runs on every recomposition of AuthView,
        // including the one caused by isTokenLoaded changing.
        authViewModel.checkPrinterSupport(context = context)

        // Logs the flag on each composition under tag "STEP-1", so the false-then-true sequence
        // shows up in logcat.
        Log.d("STEP-1", "${isTokenLoaded.value}")


        // Screens inside content can read this view model as LocalAuth.current instead of
        // receiving it as a parameter.
        CompositionLocalProvider(
            LocalAuth provides authViewModel
        ) {
            // Content is only shown once the token has been loaded
            if (isTokenLoaded.value) {
                // If the flag later returns to false, the NavHost leaves composition and the state
                // each screen remembered is discarded.
                content()
            }
        }

    }
}
