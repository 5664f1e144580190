/*
 * Reserves a new landscape id by making a uniquely named folder under the MY folder of SAF
 * landscape storage, and uses that folder's URI string as the id. doStart checks first whether the
 * storage folder is reachable; if not, it forgets the folder, signals a major storage change and
 * creates a file-based child task. doRun then either runs that child in place and copies its name
 * and id, or takes the SAF path. A null id means no folder could be made.
 */
package yo.lib.mp.model.landscape.saf;

import android.net.Uri;

import app.storage2.DocumentFinder;

import runtime.Clock;

import androidx.documentfile.provider.DocumentFile;

import rs.core.MpLoggerKt;

import yo.lib.mp.model.YoStorageExtensionsKt;
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask;
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask;
import yo.lib.mp.model.landscape.AuthorLandscapeConstants;
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier;
import yo.lib.mp.model.storage.YoStorage;

public final class AcquireNewSafLandscapeIdTask extends AcquireNewLandscapeIdTask {

    /**
     * Only doStart sets this, and only when SAF storage is unavailable; doRun never sets it, so
     * the fallback depends on doStart having run first.
     */
    private AcquireNewFileLandscapeIdTask childTask;

    public AcquireNewSafLandscapeIdTask() {
    }


    @Override
    public void doRun() {
        // The child's doRun is called directly inside this run rather than started as its own
        // task, so its name and id are ready to copy right after.
        AcquireNewFileLandscapeIdTask task = this.childTask;
        if (task != null) {
            task.doRun();
            setLandscapeName(task.getLandscapeName());
            setId(task.getId());
            return;
        }

        MpLoggerKt.p(AuthorLandscapeConstants.LOG_TAG + ".LandscapeStorage", "acquiring landscape id ...");
        LandscapeStorage storage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        DocumentFile dir = storage.findOrCreateDir(LandscapeStorage.StorageDirType.MY);
        // Without a MY folder the task returns with neither name nor id set.
        if (dir == null) {
            return;
        }
        setLandscapeName("p" + Clock.getUniqueSuffix());

        String landscapeName = getLandscapeName();
        if (landscapeName == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The child folder is named after the landscape name, for example "p" followed by the
        // clock's unique suffix.
        DocumentFile landscapeDir = DocumentFinder.INSTANCE.findOrCreateChild(dir, landscapeName);
        Uri uri;

        // The id stays null when the child folder or its URI is missing, so callers read null as
        // failure.
        String id = null;
        if (landscapeDir != null && (uri = landscapeDir.getUri()) != null) {
            id = uri.toString();
            MpLoggerKt.p(AuthorLandscapeConstants.LOG_TAG + ".LandscapeStorage", "new landscape id " + id);
        }
        setId(id);
    }

    @Override
    protected void doStart() {
        LandscapeStorage storage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        boolean ok = storage.isStorageDirAvailable();
        // The fallback is chosen once per start; it is not rechecked when doRun executes.
        if (!ok) {
            MpLoggerKt.p(AuthorLandscapeConstants.LOG_TAG + ".LandscapeStorage", "SAF storage NOT available");
            storage.forgetCurrentStorageFolder();
            LandscapeStorageNotifier.INSTANCE.dispatchMajorChange();
            this.childTask = new AcquireNewFileLandscapeIdTask();
        }

        super.doStart();
    }
}
