package app.skeleton;

import animation.AnimationEvent;
import animation.PoseData;

import java.util.ArrayList;
import java.util.HashMap;

import rs.core.event.FunctionSignal;
import rs.core.event.ObjectEventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import scene.AnchoredSceneItem;
import scene.ArmatureData;
import scene.Point2;
import scene.SceneItem;
import scene.Sprite;
import scene.TextContainer;

/**
 * A skeleton: named bones, the slots that draw them under one display container, and a player
 * that plays the armature's animations by name. Animation events ("complete", "loopComplete")
 * reach the listeners added with addEventListener.
 */
public class Armature {
    private final String name;
    private final DisplayObjectContainer display;
    private final ArrayList<BoneView> bones = new ArrayList<>();
    private final ArrayList<SlotDisplay> slots = new ArrayList<>();
    private final HashMap<String, FunctionSignal> events = new HashMap<>();
    private final Player player = new Player();
    private String poseName;
    private boolean active = true;
    private boolean disposed = false;
    private ArmatureData data;

    public Armature(String name) {
        this(name, new DisplayObjectContainer());
    }

    public Armature(String name, DisplayObjectContainer display) {
        this.name = name;
        this.poseName = name;
        this.display = display;
        display.setName(name);
    }

    public String getName() {
        return name;
    }

    /**
     * The armature's data (its animations), set by the factory that built it.
     */
    public ArmatureData getData() {
        return data;
    }

    public void setData(ArmatureData value) {
        data = value;
    }

    /**
     * The pose this armature shows ("Front", "Profile", "SitFront" ...); its name unless set.
     */
    public String getPoseName() {
        return poseName;
    }

    public void setPoseName(String value) {
        poseName = value;
    }

    public DisplayObjectContainer getDisplayContainer() {
        return display;
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    /**
     * The root of the display: mirroring or scaling it moves the whole skeleton.
     */
    public DisplayObjectContainer getRoot() {
        return display;
    }

    public void addBone(BoneView bone) {
        if (bones.contains(bone)) return;
        bones.add(bone);
        bone.setParent(this);
    }

    public void removeBone(BoneView bone) {
        if (!bones.remove(bone)) return;
        bone.setParent(null);
    }

    public void addSlot(SlotDisplay slot) {
        if (slots.contains(slot)) return;
        slots.add(slot);
        slot.setParent(this);
    }

    public void removeSlot(SlotDisplay slot) {
        if (!slots.remove(slot)) return;
        slot.setParent(null);
    }

    public ArrayList<BoneView> getBones() {
        return bones;
    }

    public ArrayList<SlotDisplay> getSlots() {
        return slots;
    }

    /**
     * The bone of that name, or null.
     */
    public BoneView findBone(String name) {
        for (BoneView bone : bones) {
            if (name.equals(bone.getName())) return bone;
        }
        return null;
    }

    /**
     * Throws IllegalStateException when no bone has the name.
     */
    public BoneView requireBone(String name) {
        BoneView bone = findBone(name);
        if (bone == null) {
            throw new IllegalStateException("Bone not found: " + name);
        }
        return bone;
    }

    public BoneView getBone(String name) {
        return requireBone(name);
    }

    public BoneView getChild(String name) {
        return requireBone(name);
    }

    public SlotDisplay findSlot(String name) {
        for (SlotDisplay slot : slots) {
            if (name.equals(slot.getName())) return slot;
        }
        return null;
    }

    public SlotDisplay getSlot(String name) {
        SlotDisplay slot = findSlot(name);
        if (slot == null) {
            throw new IllegalStateException("Slot not found: " + name);
        }
        return slot;
    }

    /**
     * An armature shown inside one of this armature's slots, found by its name.
     */
    public Armature findArmature(String name) {
        for (SlotDisplay slot : slots) {
            Armature child = slot.getParentNodeOrNull();
            if (child != null && name.equals(child.getName())) return child;
        }
        return null;
    }

    public Player getPlayer() {
        return player;
    }

    public Player getAnimation() {
        return player;
    }

    public void setAnimationName(String name) {
        player.setAnimationName(name);
    }

    public void restartAnimation() {
        player.restart();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void addEventListener(String type, ObjectEventListener<?> listener) {
        FunctionSignal signal = events.get(type);
        if (signal == null) {
            signal = new FunctionSignal(false);
            events.put(type, signal);
        }
        signal.add(listener);
    }

    public void removeEventListener(String type, ObjectEventListener<?> listener) {
        FunctionSignal signal = events.get(type);
        if (signal != null) {
            signal.remove(listener);
        }
    }

    public void dispatchEvent(String type, Object event) {
        FunctionSignal signal = events.get(type);
        if (signal != null) {
            signal.emit(event);
        }
    }

    /**
     * Advances the player by dt ms (scaled by its speed) while active, then moves each slot's
     * display to its bone's pose.
     */
    public void update(float dt) {
        if (disposed || !active) return;
        player.advance(dt);
        Sprite animation = player.animationData;
        for (SlotDisplay slot : slots) {
            BoneView bone = slot.getBone();
            if (animation != null && bone != null) {
                slot.updateTransform(applyPose(animation, bone, player.getTime()));
            } else {
                slot.updateTransform(player.getProgress());
            }
        }
        for (SlotDisplay slot : slots) {
            Armature child = slot.getParentNodeOrNull();
            if (child != null) child.update(dt);
        }
    }

    /**
     * Sets the bone's pose to its timeline's key frame at the time (ms) and the step to the next
     * key frame, and gives the progress through that frame (0 without a timeline).
     */
    private static float applyPose(Sprite animation, BoneView bone, float time) {
        TextContainer timeline = animation.findTimer(bone.getName());
        if (timeline == null) return 0f;
        ArrayList<SceneItem> frames = timeline.getChildren();
        if (frames.isEmpty()) return 0f;
        int i = frames.size() - 1;
        while (i > 0 && frames.get(i).getLayer() > time) i--;
        AnchoredSceneItem frame = (AnchoredSceneItem) frames.get(i);
        AnchoredSceneItem next = (AnchoredSceneItem) frames.get(Math.min(i + 1, frames.size() - 1));
        PoseData pose = bone.getPose();
        if (pose == null) {
            pose = new PoseData();
            bone.setPose(pose);
        }
        Point2 a = frame.scale;
        Point2 b = next.scale;
        pose.getStart().copyFrom(a);
        Point2 delta = pose.getDelta();
        delta.setX(b.getX() - a.getX());
        delta.setY(b.getY() - a.getY());
        delta.setSkewX(b.getSkewX() - a.getSkewX());
        delta.setSkewY(b.getSkewY() - a.getSkewY());
        delta.scaleX = b.scaleX - a.scaleX;
        delta.scaleY = b.scaleY - a.scaleY;
        int duration = frame.getOrder();
        if (duration <= 0) return 0f;
        return Math.max(0f, Math.min(1f, (time - frame.getLayer()) / duration));
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        for (SlotDisplay slot : new ArrayList<>(slots)) {
            slot.dispose();
        }
        for (BoneView bone : new ArrayList<>(bones)) {
            bone.dispose();
        }
        slots.clear();
        bones.clear();
        events.clear();
        DisplayObject d = display;
        if (!d.isDisposed()) d.dispose();
    }

    /**
     * Plays one named animation at a time: time runs in ms times speed; with a duration set, the
     * animation ends after the number of loops asked for (0 = forever), sending "loopComplete"
     * after each loop and "complete" at the end.
     */
    public class Player {
        private String animationName;
        private float speed = 1f;
        private float time = 0f;
        private float duration = 0f;
        private int loops = 0;
        private int loopCount = 0;
        private boolean playing = false;
        private Sprite animationData;

        public String getAnimationName() {
            return animationName;
        }

        public void setAnimationName(String value) {
            animationName = value;
        }

        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float value) {
            speed = value;
        }

        public float getDuration() {
            return duration;
        }

        public void setDuration(float value) {
            duration = value;
        }

        public float getTime() {
            return time;
        }

        /** Whether the animation plays forever (no loop count asked for). */
        public boolean isLoop() {
            return loops == 0;
        }

        public boolean isPlaying() {
            return playing;
        }

        public void play(String name) {
            playAnimation(name, 0);
        }

        public void playAnimation(String name) {
            playAnimation(name, 0);
        }

        public void playAnimation(String name, int loops) {
            animationName = name;
            this.loops = loops;
            restart();
        }

        /**
         * Starts the named animation from its beginning; one the armature's data holds sets the
         * duration (its length in ms).
         */
        public void restart() {
            animationData = data != null && animationName != null ? data.findAnimation(animationName) : null;
            if (animationData != null) {
                duration = animationData.getDepth();
            }
            time = 0f;
            loopCount = 0;
            playing = true;
        }

        public void reset() {
            time = 0f;
            loopCount = 0;
            playing = false;
        }

        /**
         * Progress through the current loop, from 0 to 1; 0 while no duration is known.
         */
        public float getProgress() {
            if (duration <= 0f) return 0f;
            return Math.min(time / duration, 1f);
        }

        void advance(float dt) {
            if (!playing) return;
            time += dt * speed;
            if (duration <= 0f) return;
            while (playing && time >= duration) {
                loopCount++;
                AnimationEvent e = new AnimationEvent(animationName, loopCount);
                if (loops > 0 && loopCount >= loops) {
                    time = duration;
                    playing = false;
                    dispatchEvent("complete", e);
                } else {
                    time -= duration;
                    dispatchEvent("loopComplete", e);
                }
            }
        }
    }
}
