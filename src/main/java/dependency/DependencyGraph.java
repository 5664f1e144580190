/*
 * Runs each node of a dependency graph at most once, in an order set by its incoming links. start
 * queues every registered node, and flush runs each ready one and moves it from pending to
 * completed. Running a node satisfies its plain and conditional outgoing links, which can ready
 * more nodes in the same flush. Links that wait on a Target stay unsatisfied until resolveTarget
 * is called after their source completes. Nodes and edges must be added before start, and only
 * nodes passed to addNode are ever run.
 */
package dependency;

import java.util.ArrayList;

public final class DependencyGraph {

    /**
     * Node has no equals of its own, so the duplicate check in addNode compares by identity.
     */
    final ArrayList nodes = new ArrayList();
    /**
     * resolveTarget scans only these nodes, in the order they ran.
     */
    final ArrayList completed = new ArrayList();
    final ArrayList pending = new ArrayList();

    public void addNode(Node n) {
        if (nodes.contains(n)) return;
        nodes.add(n);
    }

    /**
     * Links are stored on both endpoints only; neither node is registered, so each still needs
     * addNode to be run.
     */
    public void addEdge(Node from, Node to) {
        Link link = new Link(from, to);
        to.addIncoming(link);
        from.addOutgoing(link);
    }

    /**
     * Link throws IllegalArgumentException for a null cond; the condition is evaluated only when
     * from runs.
     */
    public void addConditionalEdge(Node from, Node to, Condition cond) {
        Link link = new Link(from, to, cond);
        to.addIncoming(link);
        from.addOutgoing(link);
    }

    /**
     * Link throws IllegalArgumentException for a null target; such a link is satisfied only
     * through resolveTarget.
     */
    public void addTargetedEdge(Node from, Node to, Target target) {
        Link link = new Link(from, to, target);
        to.addIncoming(link);
        from.addOutgoing(link);
    }

    /**
     * Marks the outgoing links of completed nodes that wait on the given
     * Target as satisfied, then runs any nodes that became ready.
     */
    public void resolveTarget(Target target) {
        for (int i = 0; i < completed.size(); i++) {
            Node done = (Node) completed.get(i);
            if (done.outgoing == null) continue;
            // A non-repeatable node satisfies at most one outgoing link in all: with target links
            // L1 and L2 on T, resolveTarget(T) sets L1 only, and once satisfied is above 0 the
            // node is skipped.
            if (!done.repeatable && done.satisfied > 0) continue;
            for (Object linko : done.outgoing) {
                Link link = (Link) linko;
                if (link.satisfied == 1) continue;
                // Targets match by identity, not by name.
                if (link.target == target) {
                    link.satisfied = 1;
                    done.satisfied++;
                    if (!done.repeatable) break;
                }
            }
        }
        flush();
    }

    /**
     * Repeatedly runs pending nodes that are ready and moves them
     * from pending to completed, until a pass runs none.
     */
    void flush() {
        boolean fired;
        // A node run late in a pass can ready one checked earlier, so passes repeat until none
        // fires; each node runs once, so this ends.
        do {
            fired = false;
            // Walking backwards lets remove(i) shift only entries already visited.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Node n = (Node) pending.get(i);
                if (n.tryRun()) {
                    pending.remove(i);
                    completed.add(n);
                    fired = true;
                }
            }
        } while (fired);
    }

    public void start() {
        pending.addAll(nodes);
        flush();
    }

    public static class Node {

        public void run() {
        }
        int state = 0; // 0 = waiting, 1 = done
        /**
         * Counts outgoing links this node has satisfied, through notifyOutgoing or resolveTarget.
         */
        int satisfied = 0;
        final String name;
        ArrayList incoming;
        ArrayList outgoing;
        final boolean repeatable;
        /**
         * True waits for every incoming link, false for any one.
         */
        final boolean requireAll;

        public Node(String name) {
            this(name, false, true);
        }

        void addIncoming(Link link) {
            if (incoming == null) incoming = new ArrayList();
            incoming.add(link);
        }

        void addOutgoing(Link link) {
            if (outgoing == null) outgoing = new ArrayList();
            outgoing.add(link);
        }

        public Node(String name, boolean repeatable, boolean requireAll) {
            this.name = name;
            this.repeatable = repeatable;
            this.requireAll = requireAll;
        }

        final boolean isReady() {
            // A node with no incoming links is ready at once.
            if (incoming == null) return true;
            if (requireAll) {
                for (Object li : incoming) {
                    Link link = (Link) li;
                    if (link.satisfied != 1) return false;
                }
                return true;
            }
            else {
                for (Object li : incoming) {
                    Link link = (Link) li;
                    if (link.satisfied == 1) return true;
                }
                return false;
            }
        }

        final boolean tryRun() {
            if (state == 1) return false;
            if (!isReady()) return false;
            // Marked done before run, so a flush started from inside run cannot run this node
            // again.
            state = 1;
            run();
            notifyOutgoing();
            return true;
        }

        final void notifyOutgoing() {
            if (outgoing == null) return;
            for (Object lo : outgoing) {
                Link link = (Link) lo;
                // links waiting on a Target are resolved by resolveTarget
                if (link.target == null) {
                    // A condition that is false now leaves the link unsatisfied for good, since
                    // nothing else sets conditional links.
                    if (link.condition != null && !link.condition.evaluate()) continue;
                    satisfied++;
                    link.satisfied = 1;
                    // With links A (false condition), B and C, a non-repeatable node skips A, sets
                    // B and stops, leaving C unsatisfied.
                    if (!repeatable) break;
                }
            }
        }

        public String toString() {
            return "[" + name + " " + state + "]";
        }
    }

    static class Link {

        final Node from;
        final Node to;
        final Target target;
        final Condition condition;
        int satisfied = 0;

        Link(Node from, Node to) {
            this.from = from;
            this.to = to;
            this.target = null;
            this.condition = null;
        }

        Link(Node from, Node to, Condition condition) {
            if (condition == null) throw new IllegalArgumentException();
            this.from = from;
            this.to = to;
            this.target = null;
            this.condition = condition;
        }

        Link(Node from, Node to, Target target) {
            if (target == null) throw new IllegalArgumentException();
            this.from = from;
            this.to = to;
            this.target = target;
            this.condition = null;
        }

        public String toString() {
            String label = target != null ? target.name
                    : condition != null ? condition.label : "auto";
            return "[" + from.name + " -> " + to.name + " <" + label + ">]";
        }
    }

    public static class Target {

        final String name;

        public Target(String name) {
            this.name = name;
        }
    }

    public static abstract class Condition {

        final String label;

        public Condition(String label) {
            this.label = label;
        }

        public abstract boolean evaluate();
    }
}
