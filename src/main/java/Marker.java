/**
 * Declares a class with no fields or methods of its own.
 */
class Marker {

}
