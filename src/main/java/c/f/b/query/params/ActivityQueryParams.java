/*
 * Declares no fields, so Gson writes an instance as an empty object.
 */
package c.f.b.query.params;

public class ActivityQueryParams {
}
