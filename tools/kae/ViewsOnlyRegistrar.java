/*
 * Compiler-plugin registrar that turns on only the synthetic view accessors of the Android
 * extensions plugin, passing along the experimental flag read from the compiler configuration.
 */
package kae;

import com.intellij.mock.MockProject;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/** kotlin-android-extensions (1.8+) always reports "no longer supported" as an ERROR; register only the synthetic views. */
public class ViewsOnlyRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        // A missing option yields null, which the equals call on the literal treats as false; any
        // value other than true leaves experimental features off.
        boolean experimental = "true".equals(configuration.get(AndroidConfigurationKeys.INSTANCE.getEXPERIMENTAL()));
        AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, experimental, project);
    }

    /**
     * Returns false, so this registrar declares no support for the K2 compiler.
     */
    public boolean getSupportsK2() { return false; }
}
