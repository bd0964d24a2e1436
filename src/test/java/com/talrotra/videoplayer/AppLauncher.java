package com.talrotra.videoplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The app's start in its host (not part of the default test run): copies the files of the folder
 * named by -Dfiles into external storage, starts MainActivity with the promotion stand-in running,
 * prints the toolbar title and the rows of the visible list, and writes target/screen.png.
 */
public class AppLauncher extends AppTest {

    @Test
    public void launch() throws Exception {
        String files = System.getProperty("files", "");
        if (!files.equals("")) {
            Path from = Paths.get(files);
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path to = storage.toPath().resolve(from.relativize(path).toString());
                    if (!Files.isDirectory(path)) {
                        Files.createDirectories(to.getParent());
                        Files.copy(path, to);
                    }
                }
            }
        }
        start();
        waitForAds();

        System.out.println("title: " + title());
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            System.out.println("row: " + row(list(), i));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
