package com.dratefen.app.azulao;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Starts activities through ActivityHooks, or runs the runIntent methods of classes that are not
 * activities.
 */
public final class ActivityLauncher {
	/**
	 * Launches the supplied intent through the activity hooks.
	 */
	public static void launch(final Activity activity, final Intent intent)
	{
		// prepare is called before each schedule in this class.
		ActivityHooks.prepare();
		ActivityHooks.schedule(activity, new LaunchRequest(activity, intent));
	}

	/**
	 * <p>Launches the given class in one of two ways:
	 * as an activity or by calling its runIntent methods
	 * with the passed in Activity.</p>
	 * @param className The name of the class being launched, 
	 * relative to the application package.
	 * @param activityName The name of the application activity
	 * which is being launched - used in the unknown class message.
	 */
	public static void launch(final Activity activity,
		final String className, final String activityName)
	{
		// For example, package "a.b" and className "Player" give "a.b.Player". A className is
		// always prefixed, even if it already carries a package.
		final String fullClassName = activity.getPackageName() + "." + className;
		final Class<Activity> activityClazz = Activity.class;
		try
		{
			final Class<?> clazz = Class.forName(fullClassName);
			if (activityClazz.isAssignableFrom(clazz))
			{
				// class extends Activity
				final Intent intent = new Intent(activity, clazz);
				// If an instance of the activity is already in the task, the activities above it
				// are finished instead of a new copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivityHooks.prepare();
				ActivityHooks.schedule(activity, new LaunchRequest(activity, intent));
			}
			else
			{
				// otherwise invoke the class's runIntent methods
				final Object instance = clazz.newInstance();
				// Only methods declared on the class itself are seen, so inherited runIntent
				// methods are not called. Every overload named runIntent is invoked with the
				// activity.
				final Method[] methods = clazz.getDeclaredMethods();
				for (Method method : methods)
				{
					final String methodName = method.getName();
					if (methodName.equals("runIntent"))
					{
						try
						{
							// An exception thrown inside runIntent is swallowed, and the remaining
							// runIntent methods still run.
							method.invoke(instance, activity);
						}
						catch (InvocationTargetException ex)
						{
						}
					}
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
			final String msg = "Unknown class '" + fullClassName
				+ "' for '" + activityName + "' activity.";
			Log.e("ActivityLauncher", msg, ex);
		}
		catch (InstantiationException | IllegalAccessException ex)
		{
			Log.e("ActivityLauncher", "Cannot run class '" + fullClassName + "'.", ex);
		}
	}
}
