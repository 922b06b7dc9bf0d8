/*
 * Declares a public class in the data package with no fields or methods.
 */
package info.ralvarel.video.data;

public class MainSettings {

}
