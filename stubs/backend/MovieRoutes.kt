package backend

fun Backend.movieRoutes() {
}
