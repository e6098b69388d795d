// Runs the served Jetifier over the given AARs (pairs: input output), so SmartRefreshLayout loads on androidx.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File; import java.util.*;
public class Jetify {
  public static void main(String[] a) {
    var cfg = ConfigParser.INSTANCE.loadDefaultConfig();
    // (config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBindingVersion)
    Processor p = Processor.Companion.createProcessor3(cfg, false, false, true, false, false, null);
    Set<FileMapping> s = new HashSet<>();
    for (int i = 0; i + 1 < a.length; i += 2) s.add(new FileMapping(new File(a[i]), new File(a[i+1])));
    p.transform2(s, true, false);
    System.out.println("jetified " + s.size());
  }
}
