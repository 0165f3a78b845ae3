package backend

fun Backend.accountRoutes() {
}
