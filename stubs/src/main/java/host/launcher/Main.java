// Stand-in for ModLauncher's entry point: takes the game directory from the command line, then hands
// over to the client start (host.ClientStart), loaded through the transforming class loader.
package host.launcher;

import java.lang.reflect.InvocationTargetException;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                System.setProperty("fml.gameDir", args[i + 1]);
            }
        }
        try {
            // ClientStart always runs; no --launchTarget is read.
            Class.forName("host.ClientStart", true, ClassLoader.getSystemClassLoader())
                    .getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }
}
