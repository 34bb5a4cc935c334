/*
 * Keeps one shared, synchronized list of activities in the order they were added; callers add and
 * remove entries themselves, and currentActivity reads the list from the newest end.
 */
package activitystack;

import android.app.Activity;

import java.util.LinkedList;

/**
 * The live activities of the app, in the order they were created.
 */
public class ActivityStack {

	private static ActivityStack instance;

	private final LinkedList<Activity> activities = new LinkedList<Activity>();

	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** The newest activity that is not finishing, or null. */
	public synchronized Activity currentActivity() {
		// Walking back from the end skips finishing activities that sit above a live one; an empty
		// list, or one where every activity is finishing, gives null.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}
}
