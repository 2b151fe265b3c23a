// Stand-in for Minecraft's net.minecraft.client.Options: only the camera type.
package net.minecraft.client;

public class Options {
	private CameraType cameraType = CameraType.FIRST_PERSON;

	public CameraType getCameraType() {
		return this.cameraType;
	}

	public void setCameraType(final CameraType cameraType) {
		this.cameraType = cameraType;
	}
}
