package app.skeleton;

import animation.AnimationEvent;

import java.util.ArrayList;
import java.util.HashMap;

import rs.core.event.FunctionSignal;
import rs.core.event.ObjectEventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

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
        for (SlotDisplay slot : slots) {
            slot.updateTransform(player.getProgress());
        }
        for (SlotDisplay slot : slots) {
            Armature child = slot.getParentNodeOrNull();
            if (child != null) child.update(dt);
        }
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

        public void restart() {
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
