/*
 * Keeps outgoing payloads as files in a private folder and uploads them later. saveRecord writes
 * one file per record, named type---timestamp---sequence, after first pruning the folder to the
 * newest maxFiles. startSync lists the folder on a background task, sorts it oldest first, and
 * hands it to uploadFiles. uploadFiles then reads and posts one file at a time, starting each
 * upload from the previous post's callback. The static syncInProgress flag allows only one such
 * chain to run, and the paths that end the chain clear it.
 */
package com.valravik.android.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.valravik.android.PyzeUtils;
import com.valravik.android.logging.PyzeLog;
import com.valravik.android.service.PostResult;
import com.valravik.android.service.client.PyzePost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingData {
    /**
     * Sequence, timestamp and type are the three parts of the file name; data is the file body.
     */
    private int sequence;
    private long timestamp;
    private String type;
    private String data;

    /**
     * The cap on named files kept on disk; pruning deletes the oldest ones beyond it.
     */
    private static int maxFiles = 1000;
    /**
     * Prevents overlapping syncs. startSync sets it; the task and upload callbacks clear it, and
     * so do read failures in readFile.
     */
    private static boolean syncInProgress = false;

    public static File getStorageDir(Context context) {
        // The folder sits under the app's private files directory. A failed mkdirs is not
        // reported, and the File is returned either way.
        File res = new File(context.getFilesDir() + File.separator + "pyze");
        if(!res.exists()) {
            if(res.mkdirs()) {
                PyzeLog.debug("Pyze folder created: " + res.getAbsolutePath());
            }
        }
        return res;
    }

    // File names have the form type---timestamp---sequence
    private static String buildFileName(PendingData pendingData) {
        // For example, type "e", timestamp 42 and sequence 7 give the name "e---42---7".
        return pendingData.getType() + "---" + pendingData.getTimestamp() + "---" + pendingData.getSequence();
    }

   public static String readFile(File file) {
        StringBuilder text = new StringBuilder();

        try {
            // Reads line by line with a 4098-char buffer and appends '\n' after each line, so a
            // body without a trailing newline gains one. On an I/O error, the text read so far is
            // returned and the sync flag is cleared.
            BufferedReader br = new BufferedReader(new FileReader(file), 4098);
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (FileNotFoundException fnfe) {
            syncInProgress = false;
            fnfe.printStackTrace();
        }
        catch (IOException ioe) {
            syncInProgress = false;
            ioe.printStackTrace();
        }
        return text.toString();
    }

    /**
     * This is used to read the data from the existing file with given 'prefix' file name
     * Reads first matching file only and deletes it after giving the data
     * @param context context
     * @param prefix string
     * @return JSONObject
     */
    public static JSONObject readFirstWithPrefix(final Context context, final String prefix) {
        JSONObject result = new JSONObject();
        File[] listFiles = getStorageDir(context).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matches by the start of the name, so prefix "t" matches any file whose type
                // begins with "t".
                if (filename.startsWith(prefix)) {
                    return true;
                }
                return false;
            }
        });
        
        // listFiles guarantees no order, so "first" means whichever match the listing happens to
        // return first.
        if(listFiles != null && listFiles.length > 0) {
        	String fileContent = readFile(listFiles[0]);
        	try {
                result = new JSONObject(fileContent);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Deletion runs in finally, so the file is removed even when its body fails to
                // parse; the caller then gets an empty JSONObject.
                listFiles[0].delete();
            }
        }
        return result;
    }

    public static void saveRecord(Context context, PendingData pendingData) {
        // Pruning runs before the new file is written. With 1,000 named files present, nothing is
        // deleted, and the folder then holds 1,001.
        File[] listFiles = getStorageDir(context).listFiles();
        if(listFiles != null && listFiles.length > 0) {
            PyzeLog.debug("Total files on disk -- " + listFiles.length);
            pruneOldFiles(listFiles, maxFiles);
        }
        
        File fileToSave = new File(getStorageDir(context), buildFileName(pendingData));
        try {
            // The write runs on the calling thread. An I/O failure is only printed, and the record
            // is not stored.
            fileToSave.createNewFile();
            FileOutputStream fos = new FileOutputStream(fileToSave);
            fos.write(pendingData.getData().getBytes());
            fos.flush();
            fos.close();
            PyzeLog.debug("file saved - " + fileToSave.getName() + " with data " + pendingData.getData().toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Sorts the pending files by timestamp and deletes the oldest ones beyond the limit
     */
    private static ArrayList<File> pruneOldFiles(File[] filepaths, int limit) {
        // Names without "---" are left out, so they are neither pruned nor returned for upload.
        ArrayList<File> all = new ArrayList<File>();
        for(int i=0; i<filepaths.length; i++) {
            if(filepaths[i].getName().contains("---")) {
                all.add(filepaths[i]);
            }
        }
        if(!all.isEmpty()) {
        	// Sorts ascending by the timestamp part, compared as text while ignoring case. A name
        	// such as "x---" splits into a single part and is placed ahead of the others.
        	Collections.sort(all, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    String[] f1n = f1.getName().split("---");
                    String[] f2n = f2.getName().split("---");
                    if (f1n.length < 2) { 
                    	return -1;
                    }
                	if (f2n.length < 2) { 
                    	return 1;
                    }
                    return f1n[1].compareToIgnoreCase(f2n[1]);
                }
            });
        }
        
        // Deletes from the front of the list, which holds the oldest files. For example, 1,003
        // named files with a limit of 1,000 lose the three oldest. The returned list stays oldest
        // first, and that order becomes the upload order.
        while(all.size() > limit) {
            all.get(0).delete();
            all.remove(0);
        }
        return all;
    }

    public static void startSync(final Context context) {
        // A call made while a chain is running only logs; it does not queue another sync.
        if (!syncInProgress) {
            PyzeLog.debug("Sync started");
            syncInProgress = true;
            SyncListener listener = new SyncListener() {
                // The listing step delivers only files, so this callback stays empty.
                @Override
                public void onRecordReady(PendingData call) {

                }

                @Override
                public void onFilesReady(ArrayList<File> files) {
                    uploadFiles(context, files);
                }
            };
            new FileListTask(listener).execute(context);
        } else {
            PyzeLog.debug("Sync is in progress");
        }
    }

    /**
     * Uploads one file at a time and recurses from the post callback until the list is empty. A
     * failed post ends the sync and keeps the file for the next one; a file that is not JSON is
     * deleted and the sync goes on. The flag is cleared when the list is empty, a post fails or the
     * network is gone.
     */
    private static void uploadFiles(final Context context, final ArrayList<File> files) {
        // Connectivity is checked again before each file, so a lost network ends the chain at the
        // next recursive call.
        if (PyzeUtils.isNetworkAvailable(context)) {
            if (files != null && files.size() > 0) {
                final File file = files.get(0);
                // The file is read on a background task, and the record arrives through
                // onRecordReady.
                new FileLoadTask(new SyncListener() {
                    @Override
                    public void onRecordReady(final PendingData pendingData) {
                        try {
                            final JSONObject payload = new JSONObject(pendingData.getData());
                            PyzePost.post(context, pendingData.getType(), payload, new PyzePost.PostCallback() {
                                @Override
                                public void onResult(PostResult postResult) {
                                    if (postResult != null && postResult.isSuccessful()) {
                                        file.delete();
                                        // Removing the file from the shared list shrinks it, so
                                        // the next recursive call picks up the next-oldest file.
                                        files.remove(file);
                                        // A successful post of a "t" record with no error also
                                        // stores the current time and marks the app as installed
                                        // in preferences.
                                        if (pendingData.getType().equals("t") && !postResult.hasError()) {
                                            PreferenceStore.getInstance().putLong("t-msSince1970", System.currentTimeMillis());
                                            PreferenceStore.getInstance().putBoolean("installed", true);
                                        }
                                    } else {
										PyzeLog.error("Some problem occured. Please follow the setup instructions.");
                                        syncInProgress = false;
                                        return;
                                    }
                                    uploadFiles(context, files);
                                }
                            }, true);
                        } catch (JSONException je) {
                            je.printStackTrace();
                            PyzeLog.debug("In saveDataOnServer() method: JSON EXCEPTION");
                            file.delete();
                            files.remove(file);
                            uploadFiles(context, files);
                        }
                    }

                    @Override
                    public void onFilesReady(ArrayList<File> files) {
                    }
                }, file).execute();
            } else {
                syncInProgress = false;
                PyzeLog.debug("In saveDataOnServer() method: Sync completed.");
            }
        } else {
            syncInProgress = false;
            PyzeLog.debug("In saveDataOnServer() method: No network");
        }
    }

    private static PendingData readRecord(File file) {
        // Returns null for names without "---". Otherwise it parses the parts and reads the body;
        // for example, "e---42---7" gives type "e", timestamp 42 and sequence 7.
        PendingData pendingData =  new PendingData();
        if(file.getName().contains("---")) {
            String[] name = file.getName().split("---");
            pendingData.setType(name[0]);
            pendingData.setData(readFile(file));
            pendingData.setTimestamp(Long.parseLong(name[1]));
            pendingData.setSequence(Integer.parseInt(name[2]));
        } else {
            return null;
        }
        return pendingData;
    }

    private static class FileLoadTask extends AsyncTask<Void, Void, PendingData> {
        private SyncListener listener;
        private File file;

        public FileLoadTask(SyncListener listener, File file) {
            this.listener = listener;
            this.file = file;
        }

        /**
         * Called from doInBackground, so the file read happens off the main thread.
         */
        protected PendingData loadInBackground(Void... voids) {
            return readRecord(file);
        }

        /**
         * Called from onPostExecute on the main thread. A null record or listener clears the flag
         * and ends the chain, because nothing will call uploadFiles again.
         */
        protected void deliverRecord(PendingData pendingData) {
            super.onPostExecute(pendingData);
            if (pendingData != null && listener != null) {
                listener.onRecordReady(pendingData);
            } else {
                syncInProgress = false;
            }
        }

        @Override
        protected PendingData doInBackground(Void[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(PendingData pendingData) {
            deliverRecord(pendingData);
        }
    }

    private static class FileListTask extends AsyncTask<Context, Void, ArrayList<File>> {
        private SyncListener listener;

        public FileListTask(SyncListener listener) {
            this.listener = listener;
        }

        /**
         * Prunes in the background as well, then returns the remaining files sorted oldest first.
         * It returns an empty list when the folder is empty or cannot be listed.
         */
        protected ArrayList<File> listFilesInBackground(Context... contexts) {
            ArrayList<File> all = new ArrayList<File>();
            File[] allFiles = getStorageDir(contexts[0]).listFiles();

            if(allFiles != null && allFiles.length > 0) {
                all = pruneOldFiles(allFiles, maxFiles);
            } else {
                PyzeLog.debug("No files to sync: all data is synced to server");
            }
            return all;
        }

        /**
         * A null or empty list ends the sync here by clearing the flag.
         */
        protected void deliverFiles(ArrayList<File> files) {
            super.onPostExecute(files);

            if (files != null && files.size() > 0 && listener != null) {
                listener.onFilesReady(files);
            } else {
                syncInProgress = false;
            }
        }

        @Override
        protected ArrayList<File> doInBackground(Context[] params) {
            return listFilesInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<File> files) {
            deliverFiles(files);
        }
    }

    /**
     * Deletes every entry in the storage folder on a background thread; it neither checks nor
     * changes syncInProgress.
     */
    public static class FileDeleteTask extends AsyncTask<Context, Void, Void> {
        protected Void deleteAllFiles(Context... contexts) {
            File[] allFiles = getStorageDir(contexts[0]).listFiles();
            for (File file : allFiles) {
                file.delete();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Context[] params) {
            return deleteAllFiles(params);
        }
    }

    /**
     * Each task uses one of the two callbacks: FileListTask calls onFilesReady, and FileLoadTask
     * calls onRecordReady.
     */
    public interface SyncListener {
        public void onRecordReady(PendingData pendingData);
        public void onFilesReady(ArrayList<File> files);
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public int getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }
}
