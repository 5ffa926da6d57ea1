// Stand-in for a data class of the vendor's scan SDK, which no registry serves: the connection
// result the system sends as JSON; the app reads none of its fields.
package app.connection;

public class ConnectionResult {
}
