package com.lorlato.extensions.android;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the AIR runtime's part: loads the extension, hands its context the app's activity, prints
 * each status event, and calls the functions named in a calls file, one call a line:
 * {@code ffiSaveMoment "level-up"}. Run with
 * {@code mvn -B -q test -Dtest=AirRuntimeExample -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {
	/**
	 * Group 1 holds a quoted argument without its quotes, and group 2 holds a bare token. For
	 * example, ffiSaveMoment "a b" 3 gives the name, the String a b and the Double 3.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KiipExtension extension = new KiipExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.attach(activity, (code, level) -> System.out.println("event " + code + " " + level));

		String calls = System.getProperty("calls", "src/test/resources/calls.txt");
		for (String line : Files.readAllLines(Paths.get(calls))) {
			Matcher m = ARGUMENT.matcher(line);
			// A line with no token, such as a blank line, is skipped.
			if (!m.find()) {
				continue;
			}
			String name = m.group();
			List<FREObject> args = new ArrayList<FREObject>();
			while (m.find()) {
				String bare = m.group(2);
				// Bare tokens other than true and false must parse as doubles, and any other word
				// throws NumberFormatException.
				args.add(bare == null ? FREObject.newObject(m.group(1))
						: bare.equals("true") || bare.equals("false") ? FREObject.newObject(Boolean.parseBoolean(bare))
						: FREObject.newObject(Double.parseDouble(bare)));
			}
			FREObject result = context.getFunctions().get(name).call(context, args.toArray(new FREObject[0]));
			System.out.println(name + " returned " + result);
		}
	}
}
