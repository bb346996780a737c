/*
 * A plain File for a name inside a directory, adding no behaviour.
 */
package app.store.client.common.io;

import java.io.File;

/**
 * キャッシュ用ディレクトリ内のファイル
 */
public class CachedFile extends File {

    public CachedFile(File dir, String name) {
        super(dir, name);
    }
}
