package bet.fabrica.loto.ui.theme

// The screens import the colours under lower-case names too
val gray200 = Gray200
val gray400 = Gray400
val green500 = Green500
val green600 = Green600
val red400 = Red400
val yellow100 = Yellow100
val orange500 = Orange500
val colorPending = ColorPending
val colorCanceled = ColorCanceled
val colorWinner = ColorWinner
val colorLose = ColorLose
val colorRefused = ColorRefused
