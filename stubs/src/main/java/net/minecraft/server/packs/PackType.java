// Stand-in for Minecraft's PackType (1.20.1): only what Dralerix uses.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The pack's top folder for this type: "assets" or "data". */
    public String m_10305_() {
        return directory;
    }
}
