package unnamed;

/**
 * Per-session data of a license session; the session keeps a reference that nothing reads yet.
 */
public class SessionData {
}
