package cn.jalmeria.hbstart.ui.theme

// The capitalised names some screens use are the same colours as in Theme.kt.
val Coral = coral
val Canvas = canvas
val Ink = ink
val Muted = muted
val SurfaceCard = surfaceCard
