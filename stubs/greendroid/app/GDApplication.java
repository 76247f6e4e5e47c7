/* Stand-in for GreenDroid's GDApplication: a plain Application. */
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
