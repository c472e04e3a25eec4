// Stands in for Xuggler's codec class (com.xuggle.xuggler.ICodec), which is not served here: only
// the codec ids the program names. The encoding itself is done with the served media packages.
package com.xuggle.xuggler;

public abstract class ICodec {

    public enum ID {
        CODEC_ID_MPEG4
    }
}
