package backend

fun Backend.chatRoutes() {
}
