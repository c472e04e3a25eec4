/*
 * Holds one parsed transcript line: text, speaker marker and millisecond offset.
 */
package com.ralrino.service.transcribe;

import java.io.Serializable;

public class LineDto implements Serializable {
    public String value;
    public MarkerType marker;
    public long timestamp;
}
