package backend

fun Backend.socialRoutes() {
}
