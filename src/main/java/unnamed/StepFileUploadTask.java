/*
 * Runs one of two blocking jobs as a coroutine body, chosen by taskType. Type 0 hands the order
 * string to the payment SDK and returns a Boolean. Any other type treats the argument as a content
 * Uri. It queries the file's display name and size, enforces the activity's size limit, then reads
 * the whole file into memory. It hashes the bytes with SHA-1 and SHA-256 and writes them to a
 * fresh cache file. Finally it records the results on the activity and returns an UploadedFile.
 * invokeSuspend never suspends, so all of this runs on the caller's thread.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.priravia.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StepFileUploadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int taskType;
    public final MainActivity activity;
    /**
     * Holds a String order for type 0 and a Uri otherwise; create casts to match, so a mismatched
     * argument fails with ClassCastException.
     */
    public final Comparable argument;

    public StepFileUploadTask(MainActivity activity, Comparable argument, Continuation completion, int taskType) {
        super(2, completion);
        this.taskType = taskType;
        this.activity = activity;
        this.argument = argument;
    }

    /**
     * Creates a copy of this task bound to the given completion.
     *
     * @param value ignored.
     * @param completion callback method.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (taskType) {
            case 0:
                return new StepFileUploadTask(this.activity, (String) this.argument, completion, 0);
            default:
                return new StepFileUploadTask(this.activity, (Uri) this.argument, completion, 1);
        }
    }

    /**
     * Type 0 runs an Alipay payment for the order string and returns whether it succeeded.
     * Any other type reads the picked file, hashes it and writes it to a temporary upload file.
     *
     * @param wrap holder result.
     * @return the payment outcome, the prepared upload, or null if the file could not be opened.
     */
    @Override
    public final Object invokeSuspend(Object wrap) {
        try {
            switch (taskType) {
                case 0: {
                    // Rethrows if the coroutine was resumed with a failure, before any work
                    // starts.
                    ResultKt.throwOnFailure(wrap);
                    boolean success = false;
                    try {
                        Map<String, String> result = new PayTask(this.activity).payV2((String) this.argument, true);
                        String status = null;
                        // A null result map or a missing key leads to an empty status, which
                        // counts as failure.
                        if (result != null) {
                            status = result.get("resultStatus");
                        }

                        if (status == null) {
                            status = "";
                        }

                        Log.i("STEPVIEW", "alipay sdk resultStatus=".concat(status));
                        // Status 9000 or 8000 counts as success.
                        success = status.equals("9000") || status.equals("8000");
                    } catch (Throwable e) {
                        // Any throwable from the SDK is logged and turns into a false result
                        // instead of failing the coroutine.
                        Log.w("STEPVIEW", "alipay sdk exception: ".concat(e.getClass().getSimpleName()));
                    }
                    return success;
                }
                default: {
                    ResultKt.throwOnFailure(wrap);
                    Uri uri = (Uri) this.argument;

                    String displayName = null;
                    try {
                        // Both cursors are closed on every path: closeFinally closes and rethrows
                        // on error, and the outer catch then swallows Exceptions, but not Errors.
                        Cursor cursor = this.activity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            String found;
                            try {
                                int columnIndex = cursor.getColumnIndex("_display_name");
                                // A missing column gives index -1 and an empty cursor fails
                                // moveToFirst; either way no name is found.
                                found = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(cursor, e);
                                throw e;
                            }
                            cursor.close();
                            displayName = found;
                        }
                    } catch (Exception e) {
                        // The name lookup is best effort.
                        displayName = null;
                    }

                    if (displayName == null) {
                        // Fallback when the provider gives no name: the text after the last '/' of
                        // the last path segment, else the fixed "model.step".
                        String lastPathSegment = uri.getLastPathSegment();
                        if (lastPathSegment != null) {
                            displayName = StringUtils.substringAfterLast(lastPathSegment, '/');
                        } else {
                            displayName = null;
                        }
                        if (displayName == null) {
                            displayName = "model.step";
                        }
                    }

                    long size = 0L;
                    try {
                        // The size is read through a second, separate query.
                        Cursor cursor = this.activity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            long found;
                            try {
                                int columnIndex = cursor.getColumnIndex("_size");
                                // A size column that is absent or null leaves the size at 0.
                                found = columnIndex >= 0 && cursor.moveToFirst() && !cursor.isNull(columnIndex)
                                        ? cursor.getLong(columnIndex) : 0L;
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(cursor, e);
                                throw e;
                            }
                            cursor.close();
                            size = found;
                        }
                    } catch (Exception e) {
                        // The size stays unknown (0).
                    }

                    // Only a reported size above the limit is rejected here; an unknown size of 0
                    // goes on to readStreamLimited with the rest.
                    if (size > this.activity.maxFileBytes) {
                        throw new FileTooLargeException(this.activity.sizeLimitMessage);
                    }

                    Object upload = null;
                    // A null stream skips all reading and writing, and the method returns null.
                    InputStream stream = this.activity.getContentResolver().openInputStream(uri);
                    if (stream != null) {
                        byte[] bytes;
                        try {
                            bytes = this.activity.readStreamLimited(stream, size, new ReadProgressListener(this.activity, displayName));
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(stream, e);
                            throw e;
                        }
                        stream.close();

                        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(bytes);
                        // With no limit (-1) and no separators, every digest byte is formatted by
                        // the ByteFormatter and concatenated; the SHA-1 string then names the
                        // cache JSON and keys the map below.
                        String stepHash = ArraysKt.joinToString(sha1, "", "", "", -1, "...", new ByteFormatter(1));
                        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(bytes);
                        String sha256Hex = ArraysKt.joinToString(sha256, "", "", "", -1, "...", new ByteFormatter(2));
                        File cacheJson = new File(this.activity.stepCacheDir(), stepHash.concat(".json"));
                        // The temporary file name includes the current time in milliseconds, so
                        // each run writes a new file under the app cache directory.
                        File uploadFile = new File(this.activity.getCacheDir(), "upload-" + System.currentTimeMillis() + ".step");
                        // Progress is posted only when no cached JSON exists for this SHA-1
                        // string, with value 38 and two fixed labels.
                        if (!cacheJson.exists()) {
                            this.activity.postImportProgress(displayName, 38, "\u51c6\u5907\u6a21\u578b",
                                    "\u6b63\u5728\u5199\u5165\u4e34\u65f6\u6587\u4ef6");
                        }

                        FileOutputStream output = new FileOutputStream(uploadFile);
                        try {
                            output.write(bytes);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(output, e);
                            throw e;
                        }
                        output.close();

                        UploadedFile uploadedFile = new UploadedFile(displayName, stepHash, cacheJson, uploadFile);
                        // modelBytes and fileSize take the queried size, which is 0 when unknown,
                        // not the number of bytes actually read.
                        this.activity.modelBytes = size;
                        this.activity.fileSize = size;
                        this.activity.modelSha256 = sha256Hex;
                        this.activity.modelName = displayName;
                        // The same content gives the same SHA-1 key, so a repeat upload overwrites
                        // its entry with an identical SHA-256 value.
                        this.activity.sha256ByHash.put(stepHash, sha256Hex);
                        upload = uploadedFile;
                    }
                    return upload;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, propagates unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each call builds a fresh task through create and runs it at once with Unit as the resume
        // value.
        return ((StepFileUploadTask) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is; the
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
