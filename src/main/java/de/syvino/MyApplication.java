/*
 * Application subclass that inherits ActiveAndroid's Application and adds no behaviour of its own.
 */
package de.syvino;

import com.activeandroid.app.Application;

public class MyApplication extends Application {
}
