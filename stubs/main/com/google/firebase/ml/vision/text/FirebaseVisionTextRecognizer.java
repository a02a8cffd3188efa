/*
 * Stand-in for Firebase ML's com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer, which
 * can't be had here. It really reads the image's text by handing on to Debian's tesseract-ocr
 * (`tesseract in.png stdout -l <languages>`), off the main thread; the returned Task (Play services
 * tasks) calls listeners added without an executor on the main thread.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseVisionTextRecognizer {

    private static final String TESSERACT = "tesseract";
    private static final String DEFAULT_LANGUAGE = "eng";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tesseract");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The tesseract languages installed, read once from `tesseract --list-langs`. */
    private static Set<String> sInstalledLanguages;

    private final List<String> mLanguageHints;

    /** languageHints: ISO 639-1 codes ("en", "vi", ...); none means English. */
    public FirebaseVisionTextRecognizer(List<String> languageHints) {
        mLanguageHints = languageHints;
    }

    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        final TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(new FirebaseVisionText(recognize(image.getBitmap())));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private String recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        File errors = File.createTempFile("ocr", ".err");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("cannot write the image for tesseract");
                }
            }
            ProcessBuilder builder = new ProcessBuilder(TESSERACT, png.getPath(), "stdout", "-l", tesseractLanguages())
                    .redirectError(errors);
            // One OpenMP thread: tesseract's spinning worker threads otherwise compete with the
            // app's own threads, and a page then takes seconds instead of a fraction of one.
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String text = readAll(process.getInputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("tesseract failed (" + exitCode + "): "
                        + readAll(new FileInputStream(errors)).trim());
            }
            return text;
        } finally {
            png.delete();
            errors.delete();
        }
    }

    /**
     * The hints as tesseract codes joined with '+' ("en" -> "eng", "vi" -> "vie", "zh" -> "chi_sim"),
     * keeping only languages whose data is installed; English when none is left.
     */
    private String tesseractLanguages() {
        Set<String> installed = installedLanguages();
        List<String> codes = new ArrayList<>();
        for (String hint : mLanguageHints) {
            String code;
            try {
                code = "zh".equals(hint) ? "chi_sim" : new Locale(hint).getISO3Language();
            } catch (MissingResourceException e) {
                continue;
            }
            if (installed.contains(code) && !codes.contains(code)) {
                codes.add(code);
            }
        }
        if (codes.isEmpty()) {
            codes.add(DEFAULT_LANGUAGE);
        }
        StringBuilder languages = new StringBuilder();
        for (String code : codes) {
            if (languages.length() > 0) {
                languages.append('+');
            }
            languages.append(code);
        }
        return languages.toString();
    }

    private static synchronized Set<String> installedLanguages() {
        if (sInstalledLanguages == null) {
            Set<String> languages = new HashSet<>();
            try {
                Process process = new ProcessBuilder(TESSERACT, "--list-langs").redirectErrorStream(true).start();
                String[] lines = readAll(process.getInputStream()).split("\n");
                process.waitFor();
                // The first line is the heading "List of available languages in ...".
                for (int i = 1; i < lines.length; i++) {
                    languages.add(lines[i].trim());
                }
            } catch (IOException | InterruptedException e) {
                // No tesseract: recognition itself reports the failure.
            }
            sInstalledLanguages = languages;
        }
        return sInstalledLanguages;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
