// Stand-in for Firebase Storage's StorageReference: a path in a bucket whose download URL can
// never be fetched, since there is no network.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class StorageReference {
    private final String bucketUrl;
    private final String path;

    StorageReference(String bucketUrl, String path) {
        this.bucketUrl = bucketUrl;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String child = childPath;
        while (child.startsWith("/")) {
            child = child.substring(1);
        }
        return new StorageReference(bucketUrl, path.isEmpty() ? child : path + "/" + child);
    }

    /** Always fails: the stand-in cannot reach the storage server. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.forException(new IOException(
                "Storage stand-in: no network, cannot get a download URL for " + bucketUrl + " " + path));
    }
}
