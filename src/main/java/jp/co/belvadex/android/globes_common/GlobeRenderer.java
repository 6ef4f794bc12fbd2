/*
 * Draws a textured, lit sphere with OpenGL ES 1.x and turns touch gestures into its rotation.
 * onSurfaceChanged sizes the globe, camera and light from the shorter screen side and builds the
 * mesh once. drawFrame then eases the camera distance, applies pitch and yaw, draws the mesh and
 * the overlay renderers, and integrates the spin rates with deceleration. The touch handlers cast
 * rays into the sphere with hitTestSphere and turn screen points into angles: a drag sets yaw and
 * pitch directly, a fling sets rates, and a tap turns the hit into latitude and longitude for the
 * spinner and closes the player's input. The touch handlers and the rotation and integration parts
 * of drawFrame synchronize on the instance.
 */
package jp.co.belvadex.android.globes_common;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

public final class GlobeRenderer {
    /**
     * Height in pixels that the display has beyond the GL surface, set by onSurfaceChanged and
     * added to the screen y in hitTestSphere; static, so shared by every renderer.
     */
    public static int topOffset;
    /**
     * Reused vectors: index 0 receives computeSurfacePoint's result, index 1 holds hitTestSphere's
     * ray direction, and index 9 receives the hit point for every touch handler, so a result must
     * be read before the next call overwrites it.
     */
    Vector3[] touchPoints;
    /**
     * Angles of the touch-down point from computeAngles; a drag adds the change from these to
     * touchStartYaw and touchStartPitch, the rotation saved at touch-down.
     */
    private float touchDownYaw;
    private float touchDownPitch;
    private float touchStartYaw;
    private float touchStartPitch;
    /**
     * Globe rotation in degrees: the drag and integration code keep yaw in [0, 360] and pitch in
     * [-45, 45]; drawFrame adds 240 to yaw before rotating.
     */
    private float yaw;
    private float pitch;
    /**
     * Set by animateTo; drawFrame snaps yaw and pitch to the targets once frameTime reaches
     * animEndTime.
     */
    private long animEndTime;
    private float targetYaw;
    private float targetPitch;
    /**
     * Spin rates in degrees per second, integrated by drawFrame; velocityY is the pitch rate and
     * is static, so all renderers share it.
     */
    private float yawVelocity;
    private static float velocityY;
    private int screenWidth;
    private int screenHeight;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer normalBuffer;
    private float[] touchAngles;
    /**
     * Mesh layout from buildSphereMesh: rings per hemisphere, slices per ring, and the vertex
     * counts of one cap fan (26) and one band strip (50), which drawFrame uses as draw offsets.
     */
    private int latitudeSegments;
    private int longitudeSegments;
    private int[] textureIds;
    private int poleVertexCount;
    private int stripVertexCount;
    private float[] lightPosition;
    private float[] ambientLight;
    private float[] diffuseLight;
    private float[] specularLight;
    /**
     * Frustum near and far distances and the eye's z position; onSurfaceChanged scales them with
     * the short screen side and drawFrame eases cameraZ every frame.
     */
    private float cameraNear;
    private float cameraFar;
    private float cameraZ;
    /**
     * Globe radius in world units, static, set only when onSurfaceChanged initializes.
     */
    static float radius;
    public HaloRenderer dragOverlay;
    public SpinController spinner;
    public DistanceArc distanceArc;
    /**
     * Total vertices in the mesh buffers, 752 for the fixed layout.
     */
    int vertexCount;
    /**
     * drawFrame draws the mesh only while this is true; the overlays are drawn regardless.
     */
    public boolean sceneReady;
    public long frameTime;
    /**
     * While paused or animating, touches do not rotate the globe and drawFrame skips yaw
     * deceleration; touching is true from a touch-down on the globe until a fling or tap clears
     * it.
     */
    public boolean paused;
    public boolean animating;
    public boolean touching;
    private long lastFrameTime;
    /**
     * Camera distances that drawFrame eases cameraZ toward: zoomTarget when not zoomed,
     * zoomDistance when zoomed. A zoomTarget of 0 or less makes onSurfaceChanged initialize.
     */
    public float zoomTarget;
    public float zoomDistance;
    /**
     * Index into textureIds in loadTextures' order; the default 2 selects the third texture.
     */
    public int textureIndex;
    public boolean zoomed;
    /**
     * Pixel offsets that shift the frustum in drawFrame; hitTestSphere applies the same offsets so
     * touches follow the drawn globe.
     */
    public float offsetX;
    public float offsetY;
    Resources resources;
    private final boolean useLinearFilter = false;
    private final int sphereRings = 8;
    private final int sphereSlices = 24;
    private final int ringStep = 5;
    private final int texTiles = 12;
    private final int texTilesY = 4;
    private final boolean wireframe = false;
    private final boolean lit = true;
    private final float rotationDamping = 24.0f;
    /**
     * Yaw deceleration in degrees per second squared used by drawFrame, with fastDeceleration
     * while a touch is held; the pitch pair works the same way.
     */
    private final float deceleration = 120.0f;
    private final float fastDeceleration = 2500.0f;
    private final float pitchDeceleration = 180.0f;
    private final float fastPitchDeceleration = 2500.0f;

    /**
     * Needs GlobalState.activity to be set, since resources are read from it. zoomTarget starts at
     * 0, so the first onSurfaceChanged builds the mesh and camera; the default light position
     * equals what onSurfaceChanged computes for a 320-pixel short side.
     */
    public GlobeRenderer() {
        this.lightPosition = new float[] { 1000.0f, 1000.0f, 4000.0f, 0.0f };
        this.ambientLight = new float[] { 0.3f, 0.3f, 0.3f, 1.0f };
        this.diffuseLight = new float[] { 0.7f, 0.7f, 0.7f, 1.0f };
        this.specularLight = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
        this.textureIds = new int[3];
        this.touchPoints = new Vector3[10];
        this.touchAngles = new float[2];
        this.resources = GlobalState.activity.getResources();
        this.yaw = 0.0f;
        this.pitch = 0.0f;
        this.yawVelocity = 0.0f;
        this.frameTime = 0L;
        this.lastFrameTime = this.frameTime;
        this.touching = false;
        this.textureIndex = 2;
        this.zoomed = false;
        this.zoomTarget = 0.0f;
        this.cameraZ = 0.0f;
        // Every scratch slot is filled so the hit-test and touch code can write into any index.
        for (int i = 0; i < this.touchPoints.length; ++i) {
            this.touchPoints[i] = new Vector3(this);
        }
        this.sceneReady = false;
        this.dragOverlay = new HaloRenderer(this);
        this.spinner = new SpinController(this);
        this.distanceArc = new DistanceArc(this);
    }

    /**
     * Wraps an angle into [-180, 180] by whole turns, e.g. 270 becomes -90 and -190 becomes 170;
     * exactly ±180 is left as is. animateTo uses it to take the shorter way round.
     */
    public static float normalizeAngle(float angle) {
        while (angle < -180.0f) {
            angle += 360.0f;
        }
        while (angle > 180.0f) {
            angle -= 360.0f;
        }
        return angle;
    }

    /**
     * Stores two angles in degrees in touchAngles. Index 1 is -asin(y / radius), so points above
     * the centre give negative values; index 0 is asin of x over the radius of the horizontal
     * circle at that height, so it spans only [-90, 90] and cannot tell front from back. With
     * radius 500: y = 250 gives -30, the circle radius is about 433, and x = 216.5 gives 30.
     */
    private void computeAngles(final float x, final float y) {
        final float latitude = -(float)Math.asin(y / GlobeRenderer.radius) * 180.0f / (float)Math.PI;
        final float sqrt = FloatMath.sqrt(GlobeRenderer.radius * GlobeRenderer.radius - y * y);
        // Near a pole the horizontal circle shrinks to nothing, so the angle is set to 0 instead
        // of dividing by almost zero.
        if (sqrt < 1.0E-5f && sqrt > -1.0E-5f) {
            this.touchAngles[0] = 0.0f;
        }
        else {
            this.touchAngles[0] = (float)Math.asin(x / sqrt) * 180.0f / (float)Math.PI;
        }
        this.touchAngles[1] = latitude;
    }

    // Casts a ray from the eye through the screen point and intersects it with the globe
    private boolean hitTestSphere(final float screenX, final float screenY, final Vector3 hit) {
        // The ray runs from the eye through the pixel on the near plane at z = -cameraNear;
        // drawFrame's frustum spans one unit per pixel there, so pixel offsets from the screen
        // centre serve directly as x and y. Screen y grows downward, hence the flip.
        final Vector3 ray = this.touchPoints[1];
        ray.x = screenX - this.screenWidth * 0.5f - this.offsetX;
        ray.y = this.screenHeight * 0.5f - screenY + this.offsetY + GlobeRenderer.topOffset;
        ray.z = -this.cameraNear;
        // A zero-length ray is zeroed so the check on a rejects it; otherwise a is 1 after
        // normalizing.
        final float sqrt = FloatMath.sqrt(ray.x * ray.x + ray.y * ray.y + ray.z * ray.z);
        if (sqrt > 0.0f) {
            ray.x /= sqrt;
            ray.y /= sqrt;
            ray.z /= sqrt;
        }
        else {
            ray.x = 0.0f;
            ray.y = 0.0f;
            ray.z = 0.0f;
        }
        // Solves |eye + t·ray|² = radius² with the eye at (0, 0, cameraZ), i.e. a·t² + 2·halfB·t +
        // c = 0. Example: cameraZ 1350, radius 500, ray (0, 0, -1) gives halfB -1350, c 1572500,
        // discriminant 250000, roots 850 and 1850, and a hit at z = 500.
        final float a = ray.x * ray.x + ray.y * ray.y + ray.z * ray.z;
        final float halfB = this.cameraZ * ray.z;
        final float c = this.cameraZ * this.cameraZ - GlobeRenderer.radius * GlobeRenderer.radius;
        if (a < 1.0E-5f && a > -1.0E-5f) {
            return false;
        }
        final float discriminant = halfB * halfB - c * a;
        if (discriminant < 0.0f) {
            return false;
        }
        final float root = FloatMath.sqrt(discriminant);
        final float farDistance = (-halfB + root) / a;
        float distance = (-halfB - root) / a;
        // Only rejected when both roots lie behind the eye; the smaller root is kept, which is the
        // near surface when both are positive.
        if (farDistance < 0.0f && distance < 0.0f) {
            return false;
        }
        if (farDistance < distance) {
            distance = farDistance;
        }
        // With a null hit only the boolean answer is produced.
        if (hit != null) {
            hit.x = ray.x * distance;
            hit.y = ray.y * distance;
            hit.z = ray.z * distance + this.cameraZ;
        }
        return true;
    }

    /**
     * Fills vertex, normal and texture buffers for a sphere of the given radius: per hemisphere
     * one cap fan ending π/16 from the pole and seven band strips down to the equator, each ring
     * cut into 24 slices of π/12. Absolute puts leave each buffer's position at 0, where the GL
     * pointer calls start reading. Normals are positions divided by the radius, so
     * onSurfaceChanged calls this only with a positive radius.
     */
    private void buildSphereMesh(final float sphereRadius) {
        int texIndex = 0;
        this.latitudeSegments = sphereRings;
        this.longitudeSegments = sphereSlices;
        this.poleVertexCount = 26;
        this.stripVertexCount = 50;
        // 26·2 + 50·7·2 = 752 vertices at 4 bytes per float, in direct native-order buffers as the
        // GL pointer calls require.
        final int totalVertices = this.poleVertexCount * 2 + this.stripVertexCount * 7 * 2;
        this.vertexBuffer = ByteBuffer.allocateDirect(totalVertices * 4 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer = ByteBuffer.allocateDirect(totalVertices * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.normalBuffer = ByteBuffer.allocateDirect(totalVertices * 4 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexCount = totalVertices;
        int vertexIndex = 0;
        int normalIndex = 0;
        // Polar caps: a triangle fan around each pole
        for (int hemisphere = 0; hemisphere < 2; hemisphere++) {
            float poleY;
            if (hemisphere == 0) {
                poleY = sphereRadius;
            }
            else {
                poleY = -sphereRadius;
            }
            // Fan centre is the pole itself, with texture v 0 in the north and 1 in the south.
            this.vertexBuffer.put(vertexIndex + 0, 0.0f);
            this.vertexBuffer.put(vertexIndex + 1, poleY);
            this.vertexBuffer.put(vertexIndex + 2, 0.0f);
            vertexIndex += 3;
            this.normalBuffer.put(normalIndex + 0, 0.0f / sphereRadius);
            this.normalBuffer.put(normalIndex + 1, poleY / sphereRadius);
            this.normalBuffer.put(normalIndex + 2, 0.0f / sphereRadius);
            normalIndex += 3;
            this.texCoordBuffer.put(texIndex + 0, 0.5f);
            if (hemisphere == 0) {
                this.texCoordBuffer.put(texIndex + 1, 0.0f);
                texIndex += 2;
            }
            else {
                this.texCoordBuffer.put(texIndex + 1, 1.0f);
                texIndex += 2;
            }
            // The first ring lies π/16 from the pole; slice 24 reuses angle 0 exactly, so the ring
            // closes without a gap from accumulated float steps.
            final float ringSin = FloatMath.sin(0.19634955f);
            final float ringY = poleY * FloatMath.cos(0.19634955f);
            float angle = 0.0f;
            for (int slice = 0; slice <= 24; slice++) {
                if (slice == 24) {
                    angle = 0.0f;
                }
                final float px = FloatMath.cos(angle) * sphereRadius * ringSin;
                final float pz = FloatMath.sin(angle) * sphereRadius * ringSin;
                this.vertexBuffer.put(vertexIndex + 0, px);
                this.vertexBuffer.put(vertexIndex + 1, ringY);
                this.vertexBuffer.put(vertexIndex + 2, pz);
                vertexIndex += 3;
                this.normalBuffer.put(normalIndex + 0, px / sphereRadius);
                this.normalBuffer.put(normalIndex + 1, ringY / sphereRadius);
                this.normalBuffer.put(normalIndex + 2, pz / sphereRadius);
                normalIndex += 3;
                // u is slice/24 in the north while the angle decreases, and 1 - slice/24 in the
                // south while it increases, so south slice s sits where north slice 24 - s does
                // and gets the same column while winding the other way. v steps by 1/16 per ring,
                // reaching 0.5 at the equator.
                if (hemisphere == 0) {
                    this.texCoordBuffer.put(texIndex + 0, 0.041666668f * slice);
                    this.texCoordBuffer.put(texIndex + 1, 0.0625f);
                    texIndex += 2;
                }
                else {
                    this.texCoordBuffer.put(texIndex + 0, 1.0f - 0.041666668f * slice);
                    this.texCoordBuffer.put(texIndex + 1, 0.9375f);
                    texIndex += 2;
                }
                if (hemisphere == 0) {
                    angle -= 0.2617994f;
                }
                else {
                    angle += 0.2617994f;
                }
            }
        }
        // Bands between the caps and the equator, drawn as triangle strips
        for (int hemisphere = 0; hemisphere < 2; hemisphere++) {
            float poleY;
            if (hemisphere == 0) {
                poleY = sphereRadius;
            }
            else {
                poleY = -sphereRadius;
            }
            // Band k runs from polar angle k·π/16 to (k+1)·π/16, emitting an upper and a lower
            // vertex per slice for a 50-vertex strip; v goes from k/16 to (k+1)/16, mirrored as 1
            // - v in the south.
            for (int ring = 1; ring <= 7; ring++) {
                final float upperAngle = 0.19634955f * (ring + 0);
                float lowerAngle = 0.19634955f * (ring + 1);
                // The last band ends exactly at π/2, so both hemispheres meet at y = 0.
                if (ring == 7) {
                    lowerAngle = 1.5707964f;
                }
                final float upperY = FloatMath.cos(upperAngle) * poleY;
                final float lowerY = FloatMath.cos(lowerAngle) * poleY;
                final float upperSin = FloatMath.sin(upperAngle);
                final float lowerSin = FloatMath.sin(lowerAngle);
                float angle = 0.0f;
                for (int slice = 0; slice <= 24; slice++) {
                    if (slice == 24) {
                        angle = 0.0f;
                    }
                    final float cos = FloatMath.cos(angle);
                    final float sin = FloatMath.sin(angle);
                    final float upperX = sphereRadius * cos * upperSin;
                    final float lowerX = cos * sphereRadius * lowerSin;
                    final float upperZ = sphereRadius * sin * upperSin;
                    final float lowerZ = sin * sphereRadius * lowerSin;
                    this.vertexBuffer.put(vertexIndex + 0, upperX);
                    this.vertexBuffer.put(vertexIndex + 1, upperY);
                    this.vertexBuffer.put(vertexIndex + 2, upperZ);
                    vertexIndex += 3;
                    this.vertexBuffer.put(vertexIndex + 0, lowerX);
                    this.vertexBuffer.put(vertexIndex + 1, lowerY);
                    this.vertexBuffer.put(vertexIndex + 2, lowerZ);
                    vertexIndex += 3;
                    this.normalBuffer.put(normalIndex + 0, upperX / sphereRadius);
                    this.normalBuffer.put(normalIndex + 1, upperY / sphereRadius);
                    this.normalBuffer.put(normalIndex + 2, upperZ / sphereRadius);
                    normalIndex += 3;
                    this.normalBuffer.put(normalIndex + 0, lowerX / sphereRadius);
                    this.normalBuffer.put(normalIndex + 1, lowerY / sphereRadius);
                    this.normalBuffer.put(normalIndex + 2, lowerZ / sphereRadius);
                    normalIndex += 3;
                    if (hemisphere == 0) {
                        this.texCoordBuffer.put(texIndex + 0, 0.041666668f * slice);
                        this.texCoordBuffer.put(texIndex + 1, 0.0625f * (ring + 0));
                        texIndex += 2;
                        this.texCoordBuffer.put(texIndex + 0, 0.041666668f * slice);
                        this.texCoordBuffer.put(texIndex + 1, 0.0625f * (ring + 1));
                        texIndex += 2;
                    }
                    else {
                        this.texCoordBuffer.put(texIndex + 0, 1.0f - 0.041666668f * slice);
                        this.texCoordBuffer.put(texIndex + 1, 1.0f - 0.0625f * (ring + 0));
                        texIndex += 2;
                        this.texCoordBuffer.put(texIndex + 0, 1.0f - 0.041666668f * slice);
                        this.texCoordBuffer.put(texIndex + 1, 1.0f - 0.0625f * (ring + 1));
                        texIndex += 2;
                    }
                    if (hemisphere == 0) {
                        angle -= 0.2617994f;
                    }
                    else {
                        angle += 0.2617994f;
                    }
                }
            }
        }
    }

    /**
     * Returns to the idle state. Because paused skips yaw deceleration, the 5 degrees per second
     * spin keeps its speed in drawFrame; overlays are hidden and the camera eases back to 4.21875
     * times the short side (1350 for 320). Called before onSurfaceChanged, the sizes are 0,
     * zoomTarget stays 0 and the first onSurfaceChanged still initializes.
     */
    public final void reset() {
        this.yawVelocity = 5.0f;
        this.pitch = 15.0f;
        this.zoomed = false;
        this.paused = true;
        this.dragOverlay.visible = false;
        this.spinner.active = false;
        this.distanceArc.ready = false;
        this.offsetY = 0.0f;
        this.zoomTarget = 5.0f * (0.84375f * ((this.screenWidth <= this.screenHeight) ? this.screenWidth : this.screenHeight));
    }

    /**
     * Writes into touchPoints[0] the point at the given distance from the origin in the direction
     * of the given angles in degrees. Matrix.rotateM right-multiplies, so (0, 0, distance) is
     * pitched about X first and then turned about Y by yawAngle - 240, the same 240 drawFrame adds
     * to yaw; y is negated on output. With w = 0 no translation applies.
     */
    public final void computeSurfacePoint(final float pitchAngle, final float yawAngle, final float distance) {
        final Vector3 point = this.touchPoints[0];
        final float[] source = new float[4];
        final float[] result = new float[4];
        final float[] rotation = new float[16];
        Matrix.setIdentityM(rotation, 0);
        Matrix.rotateM(rotation, 0, yawAngle - 240.0f, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(rotation, 0, pitchAngle, 1.0f, 0.0f, 0.0f);
        source[0] = 0.0f;
        source[1] = 0.0f;
        source[2] = distance;
        source[3] = 0.0f;
        Matrix.multiplyMV(result, 0, rotation, 0, source, 0);
        point.x = result[0];
        point.y = -result[1];
        point.z = result[2];
    }

    /**
     * Starts a timed turn the shorter way to the target, with rates in degrees per second: from
     * yaw 350 to 10 the difference -340 wraps to 20, and over 500 ms gives 40. durationMs must be
     * positive. While animating, touches are ignored, decelerations are skipped, and drawFrame
     * snaps to the targets at animEndTime.
     */
    public final void animateTo(final float targetYaw, final float targetPitch, final int durationMs) {
        this.targetYaw = targetYaw;
        this.targetPitch = targetPitch;
        this.yawVelocity = normalizeAngle(targetYaw - this.yaw);
        GlobeRenderer.velocityY = normalizeAngle(targetPitch - this.pitch);
        this.yawVelocity = this.yawVelocity * 1000.0f / durationMs;
        GlobeRenderer.velocityY = GlobeRenderer.velocityY * 1000.0f / durationMs;
        this.animEndTime = this.frameTime + durationMs;
        this.animating = true;
    }

    /**
     * Records the surface size and, only on the first call, scales from the short side s: radius
     * 500·s/320, near 1.25·s, far 7.8125·s, unzoomed distance 4.21875·s, zoomed distance 3.125·s.
     * For s = 480 that is radius 750, near 600, far 3750, distances 2025 and 1500. Later calls
     * keep these and the mesh, updating only the size, topOffset and the overlays.
     */
    public final void onSurfaceChanged(final int screenWidth, final int screenHeight) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        GlobalState.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        GlobeRenderer.topOffset = displayMetrics.heightPixels - screenHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        if (this.zoomTarget <= 0.0f) {
            float shortSide;
            if (this.screenWidth <= this.screenHeight) {
                shortSide = this.screenWidth;
            }
            else {
                shortSide = this.screenHeight;
            }
            GlobeRenderer.radius = 500.0f * (shortSide / 320.0f);
            if (GlobeRenderer.radius > 0.0f) {
                this.buildSphereMesh(GlobeRenderer.radius);
            }
            this.cameraNear = 1.25f * shortSide;
            this.cameraFar = 7.8125f * shortSide;
            this.cameraZ = 0.0f;
            this.zoomTarget = 5.0f * (0.84375f * shortSide);
            this.zoomDistance = 0.625f * (5.0f * shortSide);
            this.lightPosition[0] = 3.125f * shortSide;
            this.lightPosition[1] = 3.125f * shortSide;
            this.lightPosition[2] = shortSide * 12.5f;
        }
        this.dragOverlay.resize(screenWidth, screenHeight);
        this.spinner.resize(screenWidth, screenHeight);
    }

    /**
     * Starts a drag only when idle, not already touching and the press hits the globe. It stops
     * any spin and saves the current rotation plus the angles of the hit point, measured on the
     * screen-facing sphere, so a drag can apply differences between them.
     */
    public final synchronized void onTouchDown(final MotionEvent motionEvent) {
        if (!this.animating && !this.paused && !this.touching && this.hitTestSphere(motionEvent.getX(), motionEvent.getY(), this.touchPoints[9])) {
            this.touching = true;
            this.yawVelocity = 0.0f;
            GlobeRenderer.velocityY = 0.0f;
            this.touchStartYaw = this.yaw;
            this.touchStartPitch = this.pitch;
            this.computeAngles(this.touchPoints[9].x, this.touchPoints[9].y);
            this.touchDownYaw = this.touchAngles[0];
            this.touchDownPitch = this.touchAngles[1];
        }
    }

    /**
     * Creates three textures in the order map512, real512, white512, matching textureIndex 0 to 2.
     * Density 1 with inScaled false keeps each bitmap at its stored pixel size instead of scaling
     * for screen density. Each bitmap is recycled right after GLUtils.texImage2D uploads it;
     * filter and wrap parameters are set in drawFrame.
     */
    public final void loadTextures(final GL10 gl10) {
        final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inTargetDensity = 1;
        bitmapFactoryOptions.inDensity = 1;
        bitmapFactoryOptions.inScaled = false;
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final int[] array = new int[3];
        gl10.glGenTextures(3, array, 0);
        for (int i = 0; i < 3; ++i) {
            Bitmap bitmap = null;
            switch (i) {
                case 0: {
                    bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.map512, bitmapFactoryOptions);
                    break;
                }
                case 1: {
                    bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.real512, bitmapFactoryOptions);
                    break;
                }
                default: {
                    bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.white512, bitmapFactoryOptions);
                    break;
                }
            }
            gl10.glBindTexture(GL10.GL_TEXTURE_2D, array[i]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            this.textureIds[i] = array[i];
        }
    }

    /**
     * Handles a drag from the first event to the second. With no touch in progress it first tries
     * a touch-down from the first event, so a drag whose press was not handled still starts one.
     * Yaw becomes the start yaw plus the angle change since touch-down: start 100, down angle 10,
     * now 30 gives 120. Returns false, leaving the rotation unchanged, when paused, animating or
     * off the globe.
     */
    public final synchronized boolean onTouchDrag(final MotionEvent motionEvent, final MotionEvent motionEvent2) {
        if (!this.animating && !this.paused && !this.touching) {
            this.onTouchDown(motionEvent);
        }
        if (this.animating || this.paused || !this.touching) {
            return false;
        }
        if (this.hitTestSphere(motionEvent2.getX(), motionEvent2.getY(), this.touchPoints[9])) {
            this.computeAngles(this.touchPoints[9].x, this.touchPoints[9].y);
            this.yaw = this.touchStartYaw + this.touchAngles[0] - this.touchDownYaw;
            // Yaw is wrapped into [0, 360] and pitch clamped to [-45, 45], the limits drawFrame
            // also keeps.
            while (this.yaw > 360.0f) {
                this.yaw -= 360.0f;
            }
            while (this.yaw < 0.0f) {
                this.yaw += 360.0f;
            }
            this.pitch = this.touchStartPitch + this.touchAngles[1] - this.touchDownPitch;
            if (this.pitch >= 45.0f) {
                this.pitch = 45.0f;
            }
            if (this.pitch < -45.0f) {
                this.pitch = -45.0f;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns a fling that began on the globe into spin rates: distance over the event time span in
     * milliseconds, times 24. The pitch rate is set only when |deltaY / deltaX| exceeds 0.1, so a
     * nearly horizontal fling leaves it as it was. Clearing touching makes drawFrame slow the spin
     * at 120 instead of 2500 degrees per second squared.
     */
    public final synchronized boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float deltaX, final float deltaY) {
        if (!this.animating && !this.paused && this.hitTestSphere(motionEvent.getX(), motionEvent.getY(), this.touchPoints[9])) {
            this.yawVelocity = deltaX / (motionEvent2.getEventTime() - motionEvent.getEventTime()) * 24.0f;
            if (Math.abs(deltaY / deltaX) > 0.1f) {
                GlobeRenderer.velocityY = deltaY / (motionEvent2.getEventTime() - motionEvent.getEventTime()) * 24.0f;
            }
            this.touching = false;
            return true;
        }
        return false;
    }

    /**
     * Sets light 0's colours and position and enables lighting. The position has w 0, so OpenGL ES
     * treats it as a direction, transformed by the modelview matrix current at this call.
     */
    public final void applyLighting(final GL10 gl10) {
        gl10.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, this.ambientLight, 0);
        gl10.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, this.diffuseLight, 0);
        gl10.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, this.specularLight, 0);
        gl10.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, this.lightPosition, 0);
        gl10.glEnable(GL10.GL_LIGHT0);
        gl10.glEnable(GL10.GL_LIGHTING);
    }

    /**
     * Handles a tap on the globe. A tap during a drag only ends it and stops the spin. Otherwise,
     * if the game thread accepts input, the hit becomes latitude and longitude on the globe, goes
     * to the spinner, and input is closed: the result timer stops, inputEnabled turns false and
     * answered true. Returns false when the tap misses or input is off.
     */
    public final synchronized boolean onTap(final MotionEvent motionEvent) {
        if (!this.hitTestSphere(motionEvent.getX(), motionEvent.getY(), this.touchPoints[9])) {
            return false;
        }
        if (this.touching) {
            this.touching = false;
            this.yawVelocity = 0.0f;
            GlobeRenderer.velocityY = 0.0f;
            return true;
        }
        if (!((GameThread)GlobalState.activity.gameEngine.manager).inputEnabled) {
            return false;
        }
        final float x = this.touchPoints[9].x;
        final float y = this.touchPoints[9].y;
        final float z = this.touchPoints[9].z;
        final float[] array = new float[4];
        final float[] array2 = new float[4];
        final float[] array3 = new float[16];
        final float[] array4 = new float[16];
        Matrix.setIdentityM(array3, 0);
        float yaw;
        // Builds a rotation that turns about Y by yaw and then pitches about X; multiplying the
        // hit point by its inverse takes it back into the unrotated globe frame.
        for (yaw = this.yaw; yaw >= 360.0f; yaw -= 360.0f) {}
        while (yaw < 0.0f) {
            yaw += 360.0f;
        }
        Matrix.rotateM(array3, 0, this.pitch, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(array3, 0, yaw, 0.0f, 1.0f, 0.0f);
        Matrix.invertM(array4, 0, array3, 0);
        array[0] = x;
        array[1] = y;
        array[2] = z;
        array[3] = 0.0f;
        Matrix.multiplyMV(array2, 0, array4, 0, array, 0);
        this.computeAngles(array2[0], array2[1]);

        final float latitude = this.touchAngles[1];
        float longitude;
        // computeAngles spans only [-90, 90] horizontally, so a point on the far half (z < 0) is
        // mirrored: 30 there becomes 150. Latitude is negated back so points above the centre are
        // positive: y = radius/2 gives 30.
        if (array2[2] < 0.0f) {
            longitude = 180.0f - this.touchAngles[0];
        }
        else {
            longitude = this.touchAngles[0];
        }
        // touchAngles now holds latitude then longitude; the spinner gets them as its touch point
        // and, with latitude negated, as its pitch and yaw.
        this.touchAngles[0] = -latitude;
        this.touchAngles[1] = longitude;
        spinner.touchX = this.touchAngles[0];
        spinner.touchY = this.touchAngles[1];
        spinner.pitch = -this.touchAngles[0];
        spinner.yaw = this.touchAngles[1];
        this.spinner.active = true;
        GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = false;
        ((GameThread)GlobalState.activity.gameEngine.manager).inputEnabled = false;
        ((GameThread)GlobalState.activity.gameEngine.manager).answered = true;
        return true;
    }

    /**
     * Renders one frame and advances the motion: fixed GL state, a frustum one unit per pixel wide
     * at the near plane, camera easing, pitch then offset yaw, the mesh when sceneReady, the
     * overlays, and finally integration of the spin rates over the milliseconds since the previous
     * frame.
     */
    public final void drawFrame(final GL10 gl10) {
        this.frameTime = SystemClock.uptimeMillis();
        // elapsed drives the integration at the end; lastFrameTime is updated only after it.
        final long elapsed = this.frameTime - this.lastFrameTime;
        gl10.glShadeModel(GL10.GL_SMOOTH);
        gl10.glEnable(GL10.GL_DEPTH_TEST);
        gl10.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
        gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl10.glEnable(GL10.GL_CULL_FACE);
        gl10.glCullFace(GL10.GL_BACK);
        gl10.glFrontFace(GL10.GL_CCW);
        gl10.glDisable(GL10.GL_BLEND);
        // Clamping avoids wrapped texels bleeding
        // in at the poles.
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();

        float stretchX = 1.0f;
        // On an emulator in landscape the frustum's offsetX shift is halved.
        if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && GlobalState.isEmulator)
            stretchX = 0.5F;

        gl10.glFrustumf(-(screenWidth / 2.0F) - (stretchX) * offsetX,
                screenWidth / 2.0F - stretchX * offsetX,
                -(screenHeight / 2.0F) + offsetY,
                (screenHeight / 2.0F) + offsetY, cameraNear, cameraFar);
        gl10.glEnable(GL10.GL_LIGHTING);
        // Each frame moves cameraZ a quarter of the remaining gap, then snaps once within 10 units
        // and refreshes the zoom button on every settled frame. From 0 toward 1350 the values run
        // 337.5, about 590.6, about 780.5; the easing counts frames, not elapsed time.
        if (zoomed) {
            if (Math.abs(cameraZ - zoomDistance) > 10.0F) {
                float f9 = cameraZ - zoomDistance;
                cameraZ = (cameraZ - f9 * 0.25F);
            } else {
                cameraZ = zoomDistance;
                GlobalState.activity.textureAllocator.gameController.updateZoomButton();
            }
        } else if (Math.abs(cameraZ - zoomTarget) > 10.0F) {
            float f9 = zoomTarget - cameraZ;
            cameraZ = (cameraZ + f9 * 0.25F);
        } else {
            cameraZ = zoomTarget;
            GlobalState.activity.textureAllocator.gameController.updateZoomButton();
        }
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glLoadIdentity();
        GLU.gluLookAt(gl10, 0.0F, 0.0F, cameraZ, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        // Locked against the touch handlers while the rotation is read and applied; a finished
        // animation snaps exactly to its targets before they are drawn.
        synchronized (this) {
            if (this.animating) {
                if (this.frameTime >= this.animEndTime) {
                    this.animating = false;
                    this.yawVelocity = 0.0F;
                    GlobeRenderer.velocityY = 0.0F;
                    this.yaw = this.targetYaw;
                    this.pitch = this.targetPitch;
                }
            }
            gl10.glRotatef(this.pitch, 1.0F, 0.0F, 0.0F);
            float f10;
            // Yaw plus 240 is wrapped into [0, 360) before turning about Y; computeSurfacePoint
            // subtracts the same 240.
            for (f10 = this.yaw + 240.0F; f10 >= 360.0F; f10 -= 360.0F) ;
            while (f10 < 0.0F)
                f10 += 360.0F;
            gl10.glRotatef(f10, 0.0F, 1.0F, 0.0F);
        }
        // The mesh uses the vertex, normal and texture arrays from buildSphereMesh, with the
        // selected texture modulated over a grey base colour under lighting.
        if (sceneReady) {
            gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl10.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl10.glColor4f(0.5F, 0.5F, 0.5F, 1.0F);
            gl10.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
            gl10.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureIndex]);
            gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl10.glEnable(GL10.GL_TEXTURE_2D);
            int offset = 0;
            // Two caps as triangle fans, then (8 - 1) · 2 = 14 triangle strips, in
            // buildSphereMesh's order.
            gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, poleVertexCount);
            offset += poleVertexCount;
            gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, offset, poleVertexCount);
            offset += poleVertexCount;
            // Strips start at offset 52 and advance 50 vertices each, ending at 752.
            for (int strip = 0; strip < (latitudeSegments - 1) * 2; strip++) {
                gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, offset, stripVertexCount);
                offset += stripVertexCount;
            }
        }
        // The distance arc is drawn only when a spinner exists, and before it; the drag overlay
        // comes last.
        if (this.spinner != null) {
            if (this.distanceArc != null) {
                this.distanceArc.draw(gl10);
            }
            this.spinner.draw(gl10);
        }
        if (this.dragOverlay != null) {
            this.dragOverlay.draw(gl10);
        }
        synchronized (this) {
            // Yaw integrates degrees per second over elapsed milliseconds and wraps to [0, 360);
            // rates within ±0.01 count as stopped.
            if (this.yawVelocity > 0.01 || this.yawVelocity < -0.01) {
                this.yaw += this.yawVelocity / 1000.0f * elapsed;
                while (this.yaw >= 360.0f) {
                    this.yaw -= 360.0f;
                }
                while (this.yaw < 0.0f) {
                    this.yaw += 360.0f;
                }
                // Skipped while animating or paused, which keeps reset's idle spin steady. The
                // rate moves toward zero and clamps there without changing sign: a 240 degrees per
                // second fling at 120 stops after 2 seconds, having turned 240 degrees.
                if (!this.animating && !this.paused) {
                    float decel;
                    if (this.touching) {
                        decel = fastDeceleration;
                    } else {
                        decel = deceleration;
                    }
                    if (this.yawVelocity > 0.0f) {
                        this.yawVelocity -= decel * elapsed / 1000.0f;
                        if (this.yawVelocity < 0.0f) {
                            this.yawVelocity = 0.0f;
                        }
                    } else {
                        this.yawVelocity += decel * elapsed / 1000.0f;
                        if (this.yawVelocity > 0.0f) {
                            this.yawVelocity = 0.0f;
                        }
                    }
                }

            }
            // Pitch integrates the same way but stops hard at ±45 degrees, which also zeroes its
            // rate.
            if (GlobeRenderer.velocityY > 0.01 || GlobeRenderer.velocityY < -0.01) {
                this.pitch += GlobeRenderer.velocityY / 1000.0f * elapsed;
                if (this.pitch >= 45.0f) {
                    this.pitch = 45.0f;
                    GlobeRenderer.velocityY = 0.0f;
                }
                if (this.pitch < -45.0f) {
                    this.pitch = -45.0f;
                    GlobeRenderer.velocityY = 0.0f;
                }
                // Pitch deceleration, 180 or 2500 while touching, is skipped only while animating,
                // so unlike yaw it still slows while paused.
                if (!this.animating) {
                    float decel;
                    if (this.touching) {
                        decel = fastPitchDeceleration;
                    } else {
                        decel = pitchDeceleration;
                    }
                    if (GlobeRenderer.velocityY > 0.0f) {
                        GlobeRenderer.velocityY -= decel * elapsed / 1000.0f;
                        if (GlobeRenderer.velocityY < 0.0f) {
                            GlobeRenderer.velocityY = 0.0f;
                        }
                    } else {
                        GlobeRenderer.velocityY += decel * elapsed / 1000.0f;
                        if (GlobeRenderer.velocityY > 0.0f) {
                            GlobeRenderer.velocityY = 0.0f;
                        }
                    }
                }
            }
        }
        // Stored last so the next frame's elapsed covers this whole frame.
        lastFrameTime = frameTime;
    }
}
