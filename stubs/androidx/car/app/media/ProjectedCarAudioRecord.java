/*
 * Stand-in for the car app library's ProjectedCarAudioRecord, which lives in a library that no
 * registry here serves. CarAudioRecord.create loads it by name for a phone projected to the car:
 * it reads the microphone stream that the host hands over in its OpenMicrophoneResponse.
 */
package androidx.car.app.media;

import androidx.car.app.CarContext;
import java.io.IOException;
import java.io.InputStream;

public class ProjectedCarAudioRecord extends CarAudioRecord {
  private InputStream stream;

  public ProjectedCarAudioRecord(CarContext carContext) {
    super(carContext);
  }

  @Override
  protected void startRecordingInternal(OpenMicrophoneResponse response) {
    stream = response.getCarMicrophoneInputStream();
  }

  @Override
  protected void stopRecordingInternal() {
    try {
      if (stream != null) stream.close();
    } catch (IOException ignored) {
      // Already closed by the host.
    }
    stream = null;
  }

  /** Bytes read, or -1 once the host has closed the microphone. */
  @Override
  protected int readInternal(byte[] audioData, int offsetInBytes, int sizeInBytes) {
    InputStream in = stream;
    if (in == null) return -1;
    try {
      return in.read(audioData, offsetInBytes, sizeInBytes);
    } catch (IOException e) {
      return -1;
    }
  }
}
