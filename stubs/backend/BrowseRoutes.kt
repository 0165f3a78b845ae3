package backend

fun Backend.browseRoutes() {
}
