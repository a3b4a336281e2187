package com.ralsato.ghostlens.media2;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.UriPathResolver;
import com.google.firebase.crash.FirebaseCrash;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A media input given as a file path or Uri, opened for MediaExtractor, MediaMetadataRetriever or
 * as a stream.
 */
public interface MediaInput {
    String getPath();

    void setDataSource(MediaExtractor extractor) throws IOException;

    void setDataSource(MediaMetadataRetriever retriever) throws IOException;

    InputStream openStream();

    final class FileMediaInput implements MediaInput {
        private String path;

        public FileMediaInput(String path) {
            this.path = path;
        }

        /**
         * Returns null instead of throwing when the file cannot be opened.
         */
        private FileInputStream openFileStream() {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(this.path);
            } catch (Exception e) {
            }

            return inputStream;
        }

        @Override
        public final String getPath() {
            return path;
        }

        @Override
        public final void setDataSource(MediaExtractor extractor) throws IOException {
            try {
                // If opening by path fails, a file descriptor is tried; if the file cannot be
                // opened either, the first IOException is rethrown.
                extractor.setDataSource(path);
            } catch (IOException e) {
                FileInputStream inputStream = openFileStream();
                if (inputStream == null) {
                    Logger.error("FileSource", "MediaExtractor.setDataSource failed.");
                    throw e;
                }

                try {
                    extractor.setDataSource(inputStream.getFD());
                } finally {
                    // The stream is closed whether or not setDataSource succeeded.
                    inputStream.close();
                }
            }
        }

        @Override
        public final void setDataSource(MediaMetadataRetriever retriever) throws IOException {
            try {
                // Catches every exception, not only IOException, before trying the descriptor
                // fallback.
                retriever.setDataSource(path);
            } catch (Exception e) {
                FileInputStream inputStream = openFileStream();
                if (inputStream == null) {
                    Logger.error("FileSource", "MediaMetadataRetriever.setDataSource failed.");
                    throw e;
                }

                try {
                    retriever.setDataSource(inputStream.getFD());
                } finally {
                    inputStream.close();
                }
            }
        }

        @Override
        public final InputStream openStream() {
            return openFileStream();
        }

        @Override
        public final String toString() {
            return path;
        }
    }

    final class UriMediaInput implements MediaInput {
        private Uri uri;
        private String cachedPath = null;


        public UriMediaInput(Uri uri) {
            this.uri = uri;
        }

        private FileInputStream openFileStream() {
            String scheme = this.uri.getScheme();
            // Only null or "file" schemes can be opened directly; for any other scheme the
            // fallbacks rethrow the first error.
            if (scheme == null || "file".equals(scheme)) {
                try {
                    return new FileInputStream(this.uri.getPath());
                } catch (Exception e) {
                    // just ignore it
                }
            }
            return null;
        }

        @Override
        public final String getPath() {
            // Resolved once; if no file path is found, the Uri string is cached instead, so later
            // calls skip resolving.
            if (cachedPath == null) {
                cachedPath = UriPathResolver.resolveFilePath(BaseApplication.getContext(), this.uri);
                if (cachedPath == null) {
                    Logger.error("UriSource", "Can not get path from " + this.uri);
                    cachedPath = this.uri.toString();
                }
            }

            return cachedPath;
        }

        @Override
        public final void setDataSource(MediaExtractor extractor) throws IOException {
            try {
                extractor.setDataSource(BaseApplication.getContext(), this.uri, null);
            } catch (IOException e) {
                FileInputStream inputStream = openFileStream();
                if (inputStream == null) {
                    Logger.error("UriSource", "MediaExtractor.setDataSource failed. " + this.uri);
                    throw e;
                }

                try {
                    extractor.setDataSource(inputStream.getFD());
                } finally {
                    inputStream.close();
                }
            }
        }

        @Override
        public final void setDataSource(MediaMetadataRetriever retriever) throws IOException {
            try {
                retriever.setDataSource(BaseApplication.getContext(), this.uri);
            } catch (Exception e) {
                FileInputStream inputStream = openFileStream();
                if (inputStream == null) {
                    Logger.error("UriSource", "MediaMetadataRetriever.setDataSource failed. " + this.uri);
                    throw e;
                }

                try {
                    retriever.setDataSource(inputStream.getFD());
                } finally {
                    inputStream.close();
                }
            }
        }

        @Override
        public final InputStream openStream() {
            InputStream inputStream = null;
            try {
                // Uses the content resolver, so unlike the fallback this works for any scheme;
                // returns null on failure.
                inputStream = BaseApplication.getContext().getContentResolver().openInputStream(this.uri);
            } catch (Exception e) {
                Logger.error("UriSource", "openInputStream failed from " + this.uri);
                FirebaseCrash.report(e);
            }

            return inputStream;
        }

        @Override
        public final String toString() {
            return this.uri.toString();
        }
    }

    final class MediaInputFactory {

        /**
         * String gives a file input, Uri a Uri input, anything else null.
         */
        public static MediaInput create(Object object) {
            if (object instanceof String) {
                return new FileMediaInput((String) object);
            } else if (object instanceof Uri) {
                return new UriMediaInput((Uri) object);
            } else
                return null;
        }
    }

}
