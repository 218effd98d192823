// Stand-in for the device's memory reading: Robolectric leaves the native Debug.getMemoryInfo
// empty, so this shadow fills it with this JVM's used heap, in kB, as dalvikPss.
// Registered with shadows= in src/test/resources/robolectric.properties.
package device;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Debug.class)
public class ShadowDebug
{
    @Implementation
    protected static void getMemoryInfo(Debug.MemoryInfo memoryInfo)
    {
        Runtime runtime = Runtime.getRuntime();
        // Only dalvikPss is set; a device also fills native and other PSS.
        memoryInfo.dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
    }
}
