package j2ab.android.appsg;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import phone.BridgeRunner;
import org.robolectric.RuntimeEnvironment;

/** The committed R ids are inlined into the code, so the built apk must give each the same name. */
@RunWith(BridgeRunner.class)
public class ResourcesTest {
	@Test
	public void everyRFieldNamesTheSameResourceInTheApk() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) continue;
				assertEquals("j2ab.android.appsg:" + type.getSimpleName() + "/" + f.getName(),
						res.getResourceName(f.getInt(null)));
				// Only static fields hold resource ids, so other members of the nested R classes
				// are passed over.
				count++;
			}
		}
		// The total is fixed, so an id added to or dropped from R fails here until this number is
		// changed with it.
		assertEquals(28, count);
	}
}
