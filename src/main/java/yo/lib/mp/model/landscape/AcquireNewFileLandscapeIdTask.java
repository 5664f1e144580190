package yo.lib.mp.model.landscape;

import java.io.File;

import device.DeviceInfo;

import runtime.Clock;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {

    public AcquireNewFileLandscapeIdTask() {
    }

    @Override
    public void doRun() {
        // The landscape folder is created under storage directory slot 6.
        String storageDirPath = Disk.getStorageDirPath(6);
        // The "p" prefix plus a clock-based suffix gives a new folder name each run, e.g. "p" +
        // suffix.
        setLandscapeName("p" + Clock.getUniqueSuffix());
        String id = storageDirPath + "/" + getLandscapeName();
        File dir = new File(id);
        // Some devices address local paths by URI, so the id gets a file scheme there.
        if (DeviceInfo.isAndroid()) {
            id = "file://" + id;
        }
        // The new name's folder is made here; callers get a null id when it can't be made.
        if (!dir.mkdirs()) {
            id = null;
        }

        setId(id);
    }
}
