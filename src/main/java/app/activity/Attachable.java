/*
 * Empty marker interface; PatchController implements it, and it declares no methods.
 */
package app.activity;

public interface Attachable {

}
