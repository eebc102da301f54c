package co.belsavo.dapim.bridge;

import java.io.File;
import java.io.FileFilter;

/**
 * Acceptance is decided entirely by BridgeSyncManager.isBookOrPartialFile for each file.
 */
public final class BridgeFileFilter implements FileFilter {
    @Override
    public final boolean accept(File f) { return BridgeSyncManager.isBookOrPartialFile(f); }
}
