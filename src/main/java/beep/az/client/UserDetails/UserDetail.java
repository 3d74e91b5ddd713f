package beep.az.client.UserDetails;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class UserDetail {
}
