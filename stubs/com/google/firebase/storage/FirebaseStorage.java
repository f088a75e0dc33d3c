// Stand-in for Firebase Storage: no network, so no file in a bucket can be reached.
package com.google.firebase.storage;

public class FirebaseStorage {
    private final String bucketUrl;

    private FirebaseStorage(String bucketUrl) {
        this.bucketUrl = bucketUrl;
    }

    public static FirebaseStorage getInstance(String bucketUrl) {
        return new FirebaseStorage(bucketUrl);
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(bucketUrl, "");
    }
}
