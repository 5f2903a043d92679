/*
 * Builds the home screen and a few helpers it relies on. On entry, HomeScreen checks the stored
 * app id and validates the saved token against the API. It loads the app settings and logo once,
 * then shows a menu of navigation tiles, with a full-screen loader until that data is ready.
 * validateToken and getAppSettings run on the IO dispatcher and turn any failure into null, which
 * the screen treats as a reason to go to login. generateBitmap renders any composable off-screen
 * by attaching a ComposeView to a hidden container in the activity's content view, and shareBitmap
 * writes such a bitmap to the cache and offers it through a share chooser. Session state is read
 * from and written to the auth object taken from LocalAuth.
 */
package bet.fabrica.loto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import coil3.BitmapImage
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Full-screen light gray placeholder with a centered spinner. HomeScreen shows it whenever its
 * data is not fetched yet or the settings are still null.
 */
@Composable
fun AppLoader() {
    val color = Color.LightGray

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .width(30.dp),
            color = Green500
        )
    }
}

/**
 * Modal loading indicator. The dismiss callback is empty, so back presses and outside taps do not
 * close it. It stays up for as long as the caller keeps composing it.
 */
@Composable
fun DialogLoader() {
    Dialog(
        onDismissRequest = { }
    ) {
        // Fixed 140x70 dp area that centers the spinner and its label inside the dialog.
        Column(
            modifier = Modifier
                .width(140.dp)
                .height(70.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {

                CircularProgressIndicator(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp),
                    color = Green500
                )

                Spacer(Modifier.size(5.dp))

                Text(text = "Carregando...")
            }
        }
    }
}

/**
 * Runs the API call on Dispatchers.IO and returns the user only for a successful response. A
 * non-2xx status, a missing body or any thrown exception all give null, so a caller cannot tell an
 * invalid token from a network failure. HomeScreen handles null by redirecting to login.
 */
suspend fun validateToken(token: String, operator: String): UserResponse? {
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.validateToken(token, operator)
            // A response can be successful and still have a null body, and the safe call turns
            // that case into null as well.
            if (response.isSuccessful) response.body()?.user else null
        } catch (e: Exception) {
            Log.d("ValidateToken", e.message.toString())
            null
        }
    }
}

/**
 * Same pattern as validateToken, but returns the whole settings body. Null means a failed request,
 * a non-success status or an empty body.
 */
suspend fun getAppSettings(token: String, operator: String): AppSettings? {
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.getSettings(token, operator)
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.d("ValidateToken", e.message.toString())
            null
        }
    }
}

/**
 * Reads the device's ANDROID_ID from secure settings and only writes it to the debug log. Nothing
 * is returned or stored.
 */
fun logAndroidId(context: Context) {
    val androidId = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    )

    Log.d("ANDROID_ID", "O Android ID do dispositivo é: $androidId")
}

/**
 * Looks up this package's own info (flags 0, so no extra data) and returns its versionName.
 * HomeScreen compares this text to the server's app_version.
 */
fun getAppVersion(context: Context): String {
    return try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName = pInfo.versionName
        "${versionName}"
    } catch (e: PackageManager.NameNotFoundException) {
        "versão não identificada"
    }
}

/**
 * Fixed coupon layout with hard-coded sample texts on a white background with 16 dp padding. It is
 * the content that oldgenerateCupomBitmap renders into an image.
 */
@Composable
fun CupomContent(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(Color.White)
            .padding(16.dp)
            .fillMaxWidth()
    ) {
        Text(text = "Cupom: 12345", fontSize = 18.sp, color = Color.Black)
        Text(text = "Vendedor: José", fontSize = 16.sp, color = Color.Black)
        Text(text = "Cliente: Ana", fontSize = 16.sp, color = Color.Black)
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "Jogos", fontSize = 18.sp, color = Color.Black)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "Modalidade: Bicho", fontSize = 14.sp, color = Color.Black)
        Text(text = "Palpite: 12-34", fontSize = 14.sp, color = Color.Black)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "Modalidade: Duque", fontSize = 14.sp, color = Color.Black)
        Text(text = "Palpite: 56-78", fontSize = 14.sp, color = Color.Black)
        Spacer(modifier = Modifier.height(16.dp))
        // The closing divider marks the bottom edge of the coupon in the rendered bitmap.
        HorizontalDivider(thickness = 1.dp, color = Color.Black)
    }
}

/**
 * Same steps as generateBitmap, but always renders CupomContent. The context must be an Activity,
 * or the cast throws ClassCastException.
 */
fun oldgenerateCupomBitmap(context: Context): Bitmap {
    val rootView =
        (context as Activity).findViewById<ViewGroup>(android.R.id.content)

    // Container oculto (criado uma vez só)
    var hiddenContainer = rootView.findViewWithTag<FrameLayout>("hiddenContainerForBitmap")
    if (hiddenContainer == null) {
        hiddenContainer = FrameLayout(context).apply {
            tag = "hiddenContainerForBitmap"
            visibility = View.GONE
            layoutParams = ViewGroup.LayoutParams(0, 0)
        }
        rootView.addView(hiddenContainer)
    }

    // A new ComposeView is created on each call and removed after drawing, while the hidden
    // container is kept for reuse.
    val composeView = ComposeView(context)

    hiddenContainer.addView(composeView)

    composeView.setContent {
        CupomContent()
    }

    // Medidas e layout
    val desiredWidth =
        rootView.width.takeIf { it > 0 } ?: Resources.getSystem().displayMetrics.widthPixels
    composeView.measure(
        View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    composeView.layout(0, 0, composeView.measuredWidth, composeView.measuredHeight)

    val bitmap = Bitmap.createBitmap(
        composeView.measuredWidth.coerceAtLeast(1),
        composeView.measuredHeight.coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    Canvas(bitmap).also { composeView.draw(it) }

    hiddenContainer.removeView(composeView)

    return bitmap
}

/**
 * Renders an arbitrary composable into a Bitmap without showing it on screen. It attaches a
 * throwaway ComposeView to a hidden container, measures it at the screen's width with free height,
 * lays it out, draws it onto a bitmap-backed Canvas and detaches it. It touches the view
 * hierarchy, so it must run on the main thread. The context must be an Activity, or the cast
 * throws.
 */
fun generateBitmap(context: Context, content: @Composable () -> Unit): Bitmap {
    val rootView = (context as Activity).findViewById<ViewGroup>(android.R.id.content)

    // The container is found by its tag string. The first call creates and adds it, and later
    // calls reuse the same instance.
    var hiddenContainer = rootView.findViewWithTag<FrameLayout>("hiddenContainerForBitmap")
    if (hiddenContainer == null) {
        hiddenContainer = FrameLayout(context).apply {
            tag = "hiddenContainerForBitmap"
            // GONE visibility and 0x0 layout params keep the container from showing or taking
            // space. Measuring and drawing the child by hand still works.
            visibility = View.GONE
            layoutParams = ViewGroup.LayoutParams(0, 0)
        }
        rootView.addView(hiddenContainer)
    }

    val composeView = ComposeView(context)
    // Attaching the ComposeView inside the activity's content view gives it a window, which a
    // ComposeView needs before it can compose its content.
    hiddenContainer.addView(composeView)
    composeView.setContent { content() }

    // Uses the root view's width once it has been laid out. Before the first layout that width is
    // 0, so the display width in pixels from the system metrics is used instead, for example 1080
    // on a 1080-pixel-wide screen.
    val desiredWidth =
        rootView.width.takeIf { it > 0 } ?: Resources.getSystem().displayMetrics.widthPixels
    // The width is EXACTLY the chosen value and the height is UNSPECIFIED, so the content takes
    // its natural height. A taller composable gives a taller bitmap.
    composeView.measure(
        View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    // Layout at the origin with the measured size gives the view bounds to draw into. Without it,
    // draw would render nothing useful.
    composeView.layout(0, 0, composeView.measuredWidth, composeView.measuredHeight)

    // Bitmap.createBitmap throws for a zero width or height, so each side is raised to at least 1.
    // Content that measures empty yields a 1x1 bitmap. ARGB_8888 keeps an alpha channel, so areas
    // the content leaves undrawn stay transparent.
    val bitmap = Bitmap.createBitmap(
        composeView.measuredWidth.coerceAtLeast(1),
        composeView.measuredHeight.coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    // The view draws itself onto the software Canvas that wraps the new bitmap.
    Canvas(bitmap).also { composeView.draw(it) }

    // Removing the view keeps the reused container from collecting one ComposeView per call.
    hiddenContainer.removeView(composeView)
    return bitmap
}

/**
 * Saves the bitmap as a PNG in the app cache and opens the system share chooser with a content URI
 * for it. Any failure is caught, logged and reported with a short toast, so the caller never sees
 * an exception.
 */
fun shareBitmap(context: Context, bitmap: Bitmap) {
    try {
        val cachePath = File(context.cacheDir, "images")
        // The result is ignored: mkdirs returns false when the directory already exists, and the
        // write below works either way.
        cachePath.mkdirs()
        // The file name is fixed, so each share overwrites the previous image.
        val file = File(cachePath, "comprovante.png")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // The authority must match a FileProvider declared in the manifest whose paths cover
        // cache/images. Otherwise getUriForFile throws IllegalArgumentException and the toast is
        // shown.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this read grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Compartilhar comprovante"))
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Erro ao compartilhar imagem", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Downloads an image with Coil and returns it as an Android Bitmap, or null on any failure. A new
 * ImageLoader is built on each call.
 */
suspend fun preloadLogo(context: Context, url: String?): Bitmap? {

    return try {
        Log.e("PRELOAD", "Iniciando carregamento: $url")

        val loader = ImageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .build()

        Log.e("PRELOAD", "Executando request...")

        // Suspends until the load finishes. A failed load comes back as a non-success result and
        // is handled by the else branch below.
        val result = loader.execute(request)

        Log.e("PRELOAD", "Resultado do execute: $result")

        when (result) {

            is SuccessResult -> {
                val img = result.image
                Log.e("PRELOAD", "Image retornada: $img")

                // Only a BitmapImage carries an Android Bitmap. Any other image type is logged and
                // gives null.
                if (img is BitmapImage) {
                    Log.e("PRELOAD", "Bitmap extraído com sucesso (size=${img.bitmap.width}x${img.bitmap.height})")
                    img.bitmap
                } else {
                    Log.e("PRELOAD", "Imagem não é BitmapImage, tipo=${img::class.java}")
                    null
                }
            }

            else -> {
                Log.e("PRELOAD", "Result não foi SuccessResult, tipo=${result::class.java}")
                null
            }
        }

    } catch (e: Exception) {
        // Exceptions thrown while building or running the request are logged with their stack
        // trace and turned into null.
        Log.e("PRELOAD", "Erro ao carregar logo: ${e.message}", e)
        null
    }
}


/**
 * Collects the session flows from auth so any change recomposes the screen. A keyed effect
 * validates the session and loads data, and the menu appears only once isDataFetched is true and
 * appSettings is non-null. Until then AppLoader is shown. A null controller, the default, makes
 * every navigation call here do nothing.
 */
@Composable
fun HomeScreen(controller: NavController? = null) {
    val auth = LocalAuth.current

    val context = LocalContext.current

    val user by auth.user.collectAsState()
    val usrToken by auth.user_token.collectAsState()
    val operator by auth.operator.collectAsState()
    val appSettings by auth.appSettings.collectAsState()
    // isReady is the key of the effect below, so each change to it restarts the validation flow.
    val isReady by auth.isTokenLoaded.collectAsState()

    // Queried from PackageManager again on every composition.
    val appVersion = getAppVersion(context)

    // remember keeps the flag across recompositions. It starts false, so the loader shows until
    // the effect completes at least once.
    var isDataFetched = remember { mutableStateOf(false) }

    Log.d("HOME-STP1", isReady.toString())
    // Runs when HomeScreen enters composition and again whenever isReady changes, cancelling any
    // run still in progress.
    LaunchedEffect(isReady) {

        // Goes first so a missing app id redirects to activation. The effect does not return after
        // this call, so token validation still runs either way.
        fbAppIdChecking(controller, auth)

        // An empty token skips the network and goes straight to the login branch below.
        if(usrToken.length > 0) {
            val validate = validateToken(usrToken, operator)
            if(validate == null) {
                // popUpTo("login") inclusive pops the back stack through any existing login entry
                // before pushing a new one, so repeated redirects do not pile up login screens.
                withContext(Dispatchers.Main) {
                    controller?.navigate("login") {
                        popUpTo("login") { inclusive = true }
                    }
                }

                // Returning here leaves isDataFetched false, so the loader stays until navigation
                // replaces the screen.
                return@LaunchedEffect
            }

            // Hands the freshly validated user to auth before the settings are requested.
            auth.login(validate)


            // Settings, the version check and the logo preload happen only while auth holds no
            // settings. If settings are already loaded, for example when coming back to this
            // screen, all three are skipped.
            if(appSettings == null) {

                // Token and operator are read straight from auth's state values at this point.
                val settings = getAppSettings(auth.user_token.value, auth.operator.value)

                // A null result is stored as well. In that case the condition at the bottom keeps
                // showing AppLoader even though the flag becomes true.
                auth.setAppSettings(settings)

                // Runs only when settings arrived and the versions differ. Example: installed
                // "1.2.0" and server "1.3.0" calls homeScreenNavigation, while equal strings skip
                // it. The effect keeps going afterwards.
                if(settings != null && (appVersion != settings.app_version)) {
                    withContext(Dispatchers.Main) {
                        homeScreenNavigation(controller)
                    }
                }

                // The logo is preloaded only when settings exist. Otherwise, or when the preload
                // fails, null is stored.
                val logoBitmap = settings?.let { preloadLogo(context, it.logo_url) }
                auth.setAppLogoBitmap(logoBitmap)

                Log.d("APP SETTINGS", "APP SETTINGS loaded")

            }

            // Set whether the settings were just loaded, were already present, or came back null.
            isDataFetched.value = true

        } else {
            // An empty token leads to the same login redirect as a failed validation, without
            // calling the API.
            controller?.navigate("login") {
                popUpTo("login") { inclusive = true }
            }
        }
    }

    // Called during composition, so the device id is logged again on every recomposition.
    logAndroidId(LocalContext.current)

    // Both conditions are needed: the effect must have finished, and the settings must be
    // non-null.
    if(isDataFetched.value && appSettings != null) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.White)) {
            Column(modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 25.dp, vertical = 15.dp)
                .padding(top = 20.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // AsyncImage loads logo_url on its own, with the logo taking one third of the
                    // row width and the text column two thirds.
                    AsyncImage(
                        model = appSettings?.logo_url,
                        contentDescription = appSettings?.site_label,
                        modifier = Modifier
                            .padding(5.dp)
                            .weight(1f)
                    )
                    Column (modifier = Modifier
                        .weight(2f)) {
                        Text(
                            "Banca: " + (appSettings?.site_label),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal
                        )
                        // Shows "PONTO" when auth has no user.
                        Text("Operador: " + (user?.username ?: "PONTO"))
                    }
                }

                Spacer(modifier = Modifier.size(10.dp))

                //VENDER
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ResponsiveDensity(50))
                        .background(Green500)
                        .clickable { controller?.navigate("modalities") },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.clover_leaf),
                        contentDescription = "Logomarca",
                        modifier = Modifier
                            .width(30.dp)
                    )
                    Spacer(modifier = Modifier.size(4.dp))
                    Text(
                        text = "VENDER",
                        style = MaterialTheme.typography.titleSmall
                    )
                }

                Spacer(modifier = Modifier.size(10.dp))

                //BILHETES - RESULTADOS
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ResponsiveDensity(50)),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The two tiles have equal weight, so they split the width left over after the
                    // 10 dp gap between them.
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .background(Green500)
                            .fillMaxWidth()
                            .clickable { controller?.navigate("tickets") },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Image(
                            painter = painterResource(R.drawable.ticket),
                            contentDescription = "BILHETES",
                            modifier = Modifier
                                .width(35.dp)
                        )

                        Spacer(modifier = Modifier.size(8.dp))

                        Text(
                            text = "BILHETES",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }

                    Spacer(modifier = Modifier.size(10.dp))

                    Row(
                        modifier = Modifier
                            .background(Green500)
                            .fillMaxHeight()
                            .fillMaxWidth()
                            .weight(1f)
                            .clickable { controller?.navigate("results") },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.clipboard),
                            contentDescription = "Resultado",
                            modifier = Modifier
                                .width(35.dp)
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(
                            text = "RESULTADOS",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.size(10.dp))

                // VENDAS REPETIDAS - VALIDAR PIN
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ResponsiveDensity(50)),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,

                    ) {
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .background(Green500)
                            .fillMaxWidth()
                            .clickable {
                                // Opens the route for repeating a previous coupon.
                                controller?.navigate("jb-copy-coupon")
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Image(
                            painter = painterResource(R.drawable.copy),
                            contentDescription = "Repetir",
                            modifier = Modifier
                                .width(35.dp)
                        )

                        Spacer(modifier = Modifier.size(8.dp))

                        Text(
                            text = "REPETIR",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }

                    Spacer(modifier = Modifier.size(10.dp))

                    Row(
                        modifier = Modifier
                            .background(Green500)
                            .fillMaxHeight()
                            .fillMaxWidth()
                            .weight(1f)
                            .clickable { controller?.navigate("validate-pin") },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.clipboard),
                            contentDescription = "Resultado",
                            modifier = Modifier
                                .width(35.dp)
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(
                            text = "VALIDAR PIN",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.size(10.dp))

                //CAIXA - REGULAMENTOS
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This row and the ones after it use a fixed height of 100 dp instead of the
                    // ResponsiveDensity height used above.
                    Row(
                        modifier = Modifier
                            .height(100.dp)
                            .background(Green500)
                            .fillMaxWidth()
                            .weight(1f)
                            .clickable {
                                controller?.navigate("cashier")
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.cashier_machine),
                            contentDescription = "Caixa",
                            modifier = Modifier
                                .width(35.dp)
                        )
                        Spacer(modifier = Modifier.size(4.dp))
                        Text(
                            text = "CAIXA",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }

                    Spacer(modifier = Modifier.size(10.dp))

                    Row(
                        modifier = Modifier
                            .height(100.dp)
                            .background(Green500)
                            .fillMaxWidth()
                            .weight(1f)
                            .clickable { controller?.navigate("regulation") },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.copy),
                            contentDescription = "Logomarca",
                            modifier = Modifier
                                .width(35.dp)
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(
                            text = "REGULAMENTO",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.size(10.dp))

                //IMPRESSORA - SENHA
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .background(Green500)
                            .fillMaxWidth()
                            .clickable {
                                controller?.navigate("printer")
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Image(
                            painter = painterResource(R.drawable.printer),
                            contentDescription = "Imprimir",
                            modifier = Modifier
                                .width(35.dp)
                        )

                        Spacer(modifier = Modifier.size(8.dp))

                        Text(
                            text = "IMPRESSORA",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    Spacer(modifier = Modifier.size(10.dp))

                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .background(Green500)
                            .fillMaxWidth()
                            .clickable {
                                controller?.navigate("reset-password")
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Image(
                            painter = painterResource(R.drawable.reset_password),
                            contentDescription = "password",
                            modifier = Modifier
                                .width(35.dp)
                        )

                        Spacer(modifier = Modifier.size(8.dp))

                        Text(
                            text = "SENHA",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.size(10.dp))

                //LOGOUT
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .background(Green500)
                            .fillMaxWidth()
                            .clickable {
                                // Clears the token, settings and app id before leaving. On the
                                // next entry, the settings check at 367 fetches fresh data, and
                                // fbAppIdChecking sends the user to activation because the id is
                                // now null.
                                auth.clearToken()
                                auth.clearAppSettings()
                                auth.clearFbAppId()

                                // Same back stack handling as the other login redirects: any
                                // existing login entry is popped before the new one is pushed.
                                controller?.navigate("login") {
                                    popUpTo("login") { inclusive = true }
                                }
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Image(
                            painter = painterResource(R.drawable.logout),
                            contentDescription = "Logout",
                            modifier = Modifier
                                .width(35.dp)
                        )

                        Spacer(modifier = Modifier.size(8.dp))

                        Text(
                            text = "SAIR",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }

                    Spacer(modifier = Modifier.size(10.dp))

                    // The empty weighted spacer fills the right half, so the single SAIR tile
                    // keeps the same width as the tiles in the rows above.
                    Spacer(modifier = Modifier.weight(1f))
                }

                Row(
                    modifier = Modifier
                        .padding(top = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shows the installed versionName, or the fallback text from getAppVersion.
                    Text("Versão: " + (appVersion))
                }
            }
        }
    } else {
        // Shown while the effect is running, after a failed validation, and whenever the settings
        // are null.
        AppLoader()
    }
}



/**
 * Reads the current app id from auth once. When it is null, navigates to activation, popping any
 * existing activation entry first. Otherwise it only logs the id. It returns nothing, so callers
 * keep running after a redirect.
 */
private fun fbAppIdChecking(
    controller: NavController?,
    auth: AuthViewModel
) {
    if(auth.fbAppId.value == null) {
        controller?.navigate("activation") {
            popUpTo("activation") { inclusive = true }
        }
    } else {
        Log.d("FBAPP-ID OK", auth.fbAppId.value.toString())
    }
}
