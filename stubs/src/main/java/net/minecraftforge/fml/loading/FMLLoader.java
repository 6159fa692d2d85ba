// Stand-in for Forge's FMLLoader: the loading mod list and the versions of this launch (the stand-in
// host is Minecraft 1.20.1 with Forge 47; fml.mcVersion / fml.forgeVersion override them).
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private static volatile LoadingModList loadingModList;

    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        LoadingModList list = loadingModList;
        if (list == null) {
            synchronized (FMLLoader.class) {
                if (loadingModList == null) {
                    loadingModList = LoadingModList.discover();
                }
                list = loadingModList;
            }
        }
        return list;
    }

    public static VersionInfo versionInfo() {
        // Fixed defaults; Forge reads these from launch arguments.
        return new VersionInfo(System.getProperty("fml.mcVersion", "1.20.1"),
                System.getProperty("fml.forgeVersion", "47.3.0"));
    }
}
