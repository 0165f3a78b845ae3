package backend

fun Backend.playbackRoutes() {
}
