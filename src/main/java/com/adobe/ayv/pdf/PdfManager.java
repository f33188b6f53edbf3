package com.adobe.ayv.pdf;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.utils.PdfUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so every injection point shares one manager and one task scheduler.
 */
@Singleton
public class PdfManager {

    @Inject BackgroundExecutor _backgroundExecutor;
    /**
     * Prioritized task scheduler for PDF rendering tasks.
     */
    PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler =
            new PrioritizedTaskScheduler<>(_backgroundExecutor,
                    1);

    @Inject
    public PdfManager() {
        //Nothing to do.
    }

    /**
     * The library is picked by PdfUtils.enableMuPDF on each call. Only the holder class that is
     * first touched gets loaded, so only that library is ever created.
     */
    public PdfLibrary getPdfLibrary() {
        if (PdfUtils.enableMuPDF) {
            return MuPdfLibraryHolder.muPdfLibraryInstance;
        } else {
            return TetraPdfLibraryHolder.tetraPdfLibraryInstance;
        }
    }

    /*
     * The holder pattern is used to have lazy initialization on the static field and it eliminates the need
     * of the synchronized keyword on the instance's accessor method.
     */
    private static class TetraPdfLibraryHolder {
        /**
         * Built when this holder class is first loaded. The JVM runs class initialization once and
         * thread-safely, so no lock is needed here.
         */
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }
}
