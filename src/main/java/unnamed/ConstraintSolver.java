package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ConstraintSolver {
    /**
     * Orientation 0 uses anchors[0] and anchors[1], and orientation 1 uses anchors[2] and
     * anchors[3]. A widget constrained on both sides is biased between them. A ratio-sized widget
     * gets its end chained to its start. Any other widget is placed back from the container's far
     * edge.
     */
    private static void positionWidget(final Widget widget, final int orientation, final int containerSize) {
        final int start = 2 * orientation;
        final Anchor source = widget.anchors[start];
        final Anchor target = widget.anchors[start + 1];
        if (source.target != null && target.target != null) {
            int margin = computeBiasOffset(widget, orientation) + source.getMargin();
            WidgetPositioner.place(widget, orientation, margin);

        } else if (widget.dimensionRatio != 0f && widget.getDimensionBehaviour(orientation) == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
            int size = applyRatioSize(widget);
            // The start offset comes from the start resolution anchor; the end anchor is then tied
            // to it at distance size.
            int end = (int)widget.anchors[start].resolutionAnchor.offset;
            widget.anchors[start + 1].resolutionAnchor.target = widget.anchors[start].resolutionAnchor;
            widget.anchors[start + 1].resolutionAnchor.offset = size;
            widget.anchors[start + 1].resolutionAnchor.state = 1;
            widget.setResolvedBounds(end, end + size, orientation);

        } else {
            // For example, containerSize 100, start margin 10 and size 30 give bounds 60 to 90.
            final int resolvedLeft = containerSize - widget.getStartMargin(orientation);
            final int resolvedRight = resolvedLeft - widget.getSize(orientation);
            widget.setResolvedBounds(resolvedRight, resolvedLeft, orientation);
            WidgetPositioner.place(widget, orientation, resolvedRight);
        }
    }

    /**
     * Derives the MATCH_CONSTRAINT side from the other side. For example, height 100 and ratio 1.5
     * give width 150 when dimensionRatioSide is 0, else 66 after truncation. It returns -1 and
     * changes nothing when neither side is MATCH_CONSTRAINT. Horizontal wins when both are.
     */
    private static int applyRatioSize(Widget widget) {
        int ratioSize = -1;

        if (widget.getHorizontalDimensionBehaviour() == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (widget.dimensionRatioSide == 0) {
                ratioSize = (int) (widget.getHeight() * widget.dimensionRatio);
            } else {
                ratioSize = (int) (widget.getHeight() / widget.dimensionRatio);
            }
            widget.setWidth(ratioSize);

        } else if (widget.getVerticalDimensionBehaviour() == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (widget.dimensionRatioSide == 1) {
                ratioSize = (int) (widget.getWidth() * widget.dimensionRatio);
            } else {
                ratioSize = (int) (widget.getWidth() / widget.dimensionRatio);
            }
            widget.setHeight(ratioSize);
        }

        return ratioSize;
    }

    /**
     * Only applies when both anchors target the parent; otherwise the offset is 0. For example,
     * parent 200, margins 10 and 10, widget 80 and bias 0.5 give (200-10-10-80)*0.5 = 50.
     */
    private static int computeBiasOffset(final Widget widget, final int orientation) {
        final int start = 2 * orientation;
        final Anchor source = widget.anchors[start];
        final Anchor target = widget.anchors[start + 1];

        if (source.target != null && source.target.owner == widget.parent && target.target != null && target.target.owner == widget.parent) {
            final int length = widget.parent.getSize(orientation);
            float bias = orientation == 0? widget.horizontalBiasPercent:widget.verticalBiasPercent;
            final int targetMargin = widget.getSize(orientation);
            return (int)((length - source.getMargin() - target.getMargin() - targetMargin) * bias);
        }

        return 0;
    }

    public static void solveLayout(final Layout layout) {
        final int flags = layout.flags;
        // Grouped solving runs only when flag 0x20 is set. Otherwise all widgets form one group.
        if((flags & 0x20) == 0x20) {
            layout.solved = true;
            layout.fixedWidthFromRatio = false;
            layout.fixedHeightFromRatio = false;
            layout.ratioSizeApplied = false;
            final List<Widget> widgets = layout.widgets;
            final List<WidgetGroup> groups = layout.groups;
            boolean isWrapContentWidth = layout.getHorizontalDimensionBehaviour() == Widget.DimensionBehaviour.WRAP_CONTENT;
            boolean isWrapContentHeight = layout.getVerticalDimensionBehaviour() == Widget.DimensionBehaviour.WRAP_CONTENT;
            boolean isAnchoredLayout = isWrapContentWidth || isWrapContentHeight;
            // Groups and per-widget state are cleared first, so widgets from a previous pass are
            // not merged into stale groups.
            groups.clear();
            for (final Widget widget : widgets) {
                widget.group = null;
                widget.groupSolved = false;
                widget.resetSolvingState();
            }
            for (final Widget widget : widgets) {
                if (widget.group == null) {
                    final WidgetGroup group = new WidgetGroup(new ArrayList<Widget>(), (byte) 0);
                    groups.add(group);
                    // A failure discards the partial grouping, falls back to a single group and
                    // leaves the layout unsolved.
                    if (!resolveGroup(widget, group, groups, isAnchoredLayout)) {
                        resetToSingleGroup(layout);
                        layout.solved = false;
                        return;
                    }
                }
            }
            // Wrap-content size is the largest measured extent over all groups, not their sum.
            int wrapWidth = 0;
            int wrapHeight = 0;
            for (final WidgetGroup group : groups) {
                wrapWidth = Math.max(wrapWidth, measureGroupSide(group, 0));
                wrapHeight = Math.max(wrapHeight, measureGroupSide(group, 1));
            }
            // A wrap-content side becomes FIXED at the measured size before positioning, so
            // positionGroups sees the final width and height.
            if (isWrapContentWidth) {
                layout.setHorizontalDimensionBehaviour(Widget.DimensionBehaviour.FIXED);
                layout.setWidth(wrapWidth);
                layout.fixedWidthFromRatio = true;
                layout.fixedHeightFromRatio = true;
                layout.groupWidth = wrapWidth;
            }
            if (isWrapContentHeight) {
                layout.setVerticalDimensionBehaviour(Widget.DimensionBehaviour.FIXED);
                layout.setHeight(wrapHeight);
                layout.fixedWidthFromRatio = true;
                layout.ratioSizeApplied = true;
                layout.groupHeight = wrapHeight;
            }
            positionGroups(groups, 0, layout.getWidth());
            positionGroups(groups, 1, layout.getHeight());
        } else {
            resetToSingleGroup(layout);
        }
    }

    private static void resetToSingleGroup(final Layout layout) {
        layout.groups.clear();
        layout.groups.add(0, new WidgetGroup(layout.widgets));
    }

    /**
     * Depth-first walk that pulls every widget reachable through anchors into one group. A false
     * return means abort, which only happens in wrap-content layouts. Otherwise unresolvable
     * widgets just mark the group invalid and the walk continues.
     */
    private static boolean resolveGroup(final Widget widget, final WidgetGroup group, final List<WidgetGroup> groups,
                                        final boolean isAnchoredLayout) {
        if (widget == null) {
            return true;
        }
        widget.dirty = false;
        final Layout layout = (Layout)widget.parent;

        // Reaching a widget from an earlier group merges that whole group into this one, carries
        // over its invalid flag, and repoints its members.
        if (widget.group != null) {
            if (widget.group != group) {
                group.widgets.addAll(widget.group.widgets);
                group.horizontalWidgets.addAll(widget.group.horizontalWidgets);
                group.verticalWidgets.addAll(widget.group.verticalWidgets);
                if (!widget.group.valid) {
                    group.valid = false;
                }
                groups.remove(widget.group);
                for (final Widget c : widget.group.widgets) {
                    c.group = group;
                }
            }
            return true;
        }

        // The group is assigned before recursing, so anchor cycles stop at the check above.
        widget.resolved = true;
        group.widgets.add(widget);
        widget.group = group;

        if (widget.left.target == null && widget.right.target == null && widget.top.target == null && widget.bottom.target == null && widget.baseline.target == null && widget.center.target == null) {
            handleUnresolvableWidget(layout, widget, group);
            if (isAnchoredLayout) {
                return false;
            }
        }

        if (widget.top.target != null && widget.bottom.target != null) {
            final int wrapContent = Widget.DimensionBehaviour.WRAP_CONTENT;
            if (isAnchoredLayout) {
                handleUnresolvableWidget(layout, widget, group);
                return false;
            }
            if (widget.top.target.owner != widget.parent || widget.bottom.target.owner != widget.parent) {
                handleUnresolvableWidget(layout, widget, group);
            }
        }

        if (widget.left.target != null && widget.right.target != null) {
            final int wrapContent = Widget.DimensionBehaviour.WRAP_CONTENT;
            if (isAnchoredLayout) {
                handleUnresolvableWidget(layout, widget, group);
                return false;
            }
            if (widget.left.target.owner != widget.parent || widget.right.target.owner != widget.parent) {
                handleUnresolvableWidget(layout, widget, group);
            }
        }

        final boolean widthIsMatchConstraint = widget.getHorizontalDimensionBehaviour() == Widget.DimensionBehaviour.MATCH_CONSTRAINT;
        final boolean heightIsMatchConstraint = widget.getVerticalDimensionBehaviour() == Widget.DimensionBehaviour.MATCH_CONSTRAINT;
        if ((widthIsMatchConstraint ^ heightIsMatchConstraint) && widget.dimensionRatio != 0.0f) {
            applyRatioSize(widget);
        } else if (widget.getHorizontalDimensionBehaviour() == Widget.DimensionBehaviour.MATCH_CONSTRAINT || widget.getVerticalDimensionBehaviour() == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
            handleUnresolvableWidget(layout, widget, group);
            if (isAnchoredLayout) {
                return false;
            }
        }

        // A widget joins the horizontal list when its left and right anchors are absent or only
        // target the parent, and it is not centered, a Guideline or a VirtualLayout.
        if ((widget.left.target == null && widget.right.target == null) || (widget.left.target != null && widget.left.target.owner == widget.parent && widget.right.target == null) || (widget.right.target != null && widget.right.target.owner == widget.parent && widget.left.target == null) || (widget.left.target != null && widget.left.target.owner == widget.parent && widget.right.target != null && widget.right.target.owner == widget.parent)) {
            if (widget.center.target == null && !(widget instanceof Guideline) && !(widget instanceof VirtualLayout)) {
                group.horizontalWidgets.add(widget);
            }
        }

        if ((widget.top.target == null && widget.bottom.target == null) || (widget.top.target != null && widget.top.target.owner == widget.parent && widget.bottom.target == null) || (widget.bottom.target != null && widget.bottom.target.owner == widget.parent && widget.top.target == null) || (widget.top.target != null && widget.top.target.owner == widget.parent && widget.bottom.target != null && widget.bottom.target.owner == widget.parent)) {
            if (widget.center.target == null && widget.baseline.target == null && !(widget instanceof Guideline) && !(widget instanceof VirtualLayout)) {
                group.verticalWidgets.add(widget);
            }
        }

        if (widget instanceof VirtualLayout) {
            handleUnresolvableWidget(layout, widget, group);
            if (isAnchoredLayout) {
                return false;
            }
            final VirtualLayout v = (VirtualLayout)widget;
            for (int i = 0; i < v.size; ++i) {
                if (!resolveGroup(v.widgets[i], group, groups, isAnchoredLayout)) {
                    return false;
                }
            }
        }

        for (final Anchor anchor : widget.anchors) {
            if (anchor.target != null) {
                if (anchor.target.owner != widget.parent) {
                    if (anchor.type == Anchor.Type.CENTER) {
                        handleUnresolvableWidget(layout, widget, group);
                        if (isAnchoredLayout) {
                            return false;
                        }
                    } else {
                        final ResolutionAnchor anchorTarget = anchor.resolutionAnchor;
                        // The dependency is registered only when the target does not point back,
                        // so two mutually anchored sides do not depend on each other.
                        if (anchor.target != null && anchor.target.target != anchor) {
                            anchor.target.resolutionAnchor.addDependent(anchorTarget);
                        }
                    }
                    // Any anchor to a non-parent widget recurses into that widget, keeping
                    // connected widgets in one group.
                    if (!resolveGroup(anchor.target.owner, group, groups, isAnchoredLayout)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Marks the group invalid, the layout unsolved, and the widget unresolved, which later makes
     * measureWidgetSide return 0 for it.
     */
    private static void handleUnresolvableWidget(final Layout layout, final Widget widget, final WidgetGroup group) {
        group.valid = false;
        layout.solved = false;
        widget.resolved = false;
    }

    /**
     * Orientation must be 0 or 1. The group's largest extent is stored in sizes[orientation] and
     * returned.
     */
    private static int measureGroupSide(final WidgetGroup group, final int orientation) {
        final int start = orientation * 2;
        final List<Widget> widgets;
        if (orientation == 0) {
            widgets = group.horizontalWidgets;
        } else if (orientation == 1) {
            widgets = group.verticalWidgets;
        } else {
            widgets = null;
        }
        final int count = widgets.size();
        int measuredSize = 0;
        for (int i = 0; i < count; i++) {
            final Widget widget = widgets.get(i);
            measuredSize = Math.max(measuredSize, measureWidgetSide(widget, orientation, widget.anchors[start + 1].target == null || (widget.anchors[start].target != null && widget.anchors[start + 1].target != null), 0));
        }
        group.sizes[orientation] = measuredSize;
        return measuredSize;
    }

    /**
     * Returns the extent from start reached by this widget and its dependents, recursing through
     * resolution anchors. Unresolved widgets count as 0. direction is -1 when only the end-side
     * anchor is connected, so offsets run backwards from that end.
     */
    private static int measureWidgetSide(final Widget widget, final int orientation, final boolean tryToSetBounds, final int start) {
        if (!widget.resolved) {
            return 0;
        }

        int measuredEnd = 0;
        int oppositeMax = 0;
        final boolean resolveWithBaseline = widget.baseline.target != null && orientation == 1;

        final int baselineBeforeEnd;
        final int baselineAfterEnd;
        final int beforeStart;
        final int beforeEnd;
        if (tryToSetBounds) {
            // baselineDistance splits the height into parts before and after the baseline, swapped
            // when tryToSetBounds is false.
            beforeEnd = widget.baselineDistance;
            beforeStart = widget.getHeight() - widget.baselineDistance;
            baselineBeforeEnd = orientation * 2;
            baselineAfterEnd = baselineBeforeEnd + 1;
        } else {
            beforeEnd = widget.getHeight() - widget.baselineDistance;
            beforeStart = widget.baselineDistance;
            baselineAfterEnd = orientation * 2;
            baselineBeforeEnd = baselineAfterEnd + 1;
        }
        final boolean reversed;
        final int direction;
        if (widget.anchors[baselineAfterEnd].target == null || widget.anchors[baselineBeforeEnd].target != null) {
            reversed = false;
            direction = 1;
        } else {
            reversed = true;
            direction = -1;
        }
        int offset = 0;

        // Only in the vertical pass with a baseline target is the start shifted up by the distance
        // to the baseline.
        final int startBiased = resolveWithBaseline?start - beforeEnd:start;

        final int margin = widget.anchors[(reversed?baselineAfterEnd:baselineBeforeEnd)].getMargin() * direction;
        final int marginWithBias = margin + computeBiasOffset(widget, orientation);
        final int offset2 = startBiased + marginWithBias;

        final int dimension = (orientation == 0 ? widget.getWidth() : widget.getHeight()) * direction;
        final int targetSide = reversed ? baselineAfterEnd : baselineBeforeEnd;
        for (final ResolutionNode node : widget.anchors[targetSide].resolutionAnchor.dependents) {
            // Dependents of the leading side start at this widget's offset. Dependents of the
            // opposite side start one dimension further.
            offset = Math.max(offset, measureWidgetSide(((ResolutionAnchor)node).anchor.owner, orientation, tryToSetBounds, offset2));
        }

        final int opposite = reversed ? baselineBeforeEnd : baselineAfterEnd;
        for (final ResolutionNode node : widget.anchors[opposite].resolutionAnchor.dependents) {
            oppositeMax = Math.max(oppositeMax, measureWidgetSide(((ResolutionAnchor)node).anchor.owner, orientation, tryToSetBounds, dimension + offset2));
        }

        if (resolveWithBaseline) {
            offset -= beforeEnd;
            measuredEnd = oppositeMax + beforeStart;
        } else {
            measuredEnd = oppositeMax + ((orientation == 0 ? widget.getWidth() : widget.getHeight()) * direction);
        }

        if (orientation == 1) {
            int baselineMax = 0;
            for (final ResolutionNode node : widget.baseline.resolutionAnchor.dependents) {
                final ResolutionAnchor anchor = (ResolutionAnchor)node;
                if (direction != 1) {
                    baselineMax = Math.max(baselineMax, measureWidgetSide(anchor.anchor.owner, orientation, tryToSetBounds, beforeStart * direction + offset2));
                } else {
                    baselineMax = Math.max(baselineMax, measureWidgetSide(anchor.anchor.owner, orientation, tryToSetBounds, beforeEnd + offset2));
                }
            }
            if (widget.baseline.resolutionAnchor.dependents.size() > 0 && !resolveWithBaseline) {
                if (direction != 1) {
                    oppositeMax = baselineMax - beforeStart;
                } else {
                    oppositeMax = baselineMax + beforeEnd;
                }
            } else {
                oppositeMax = baselineMax;
            }
        } else {
            oppositeMax = 0;
        }

        final int maxChild = marginWithBias + Math.max(offset, Math.max(measuredEnd, oppositeMax));
        final int measuredStart = offset2;
        final int measuredEnd2 = measuredStart + dimension;
        final int leftOffset = direction == -1 ? measuredEnd2 : measuredStart;
        final int rightOffset = direction == -1 ? measuredStart : measuredEnd2;

        // With tryToSetBounds the widget is placed now; otherwise it is only recorded in its group
        // with an offset.
        if (tryToSetBounds) {
            WidgetPositioner.place(widget, orientation, leftOffset);
            widget.setResolvedBounds(leftOffset, rightOffset, orientation);
        } else {
            widget.group.addWidget(widget, orientation);
            widget.setOffset(leftOffset, orientation);
        }

        if (widget.getDimensionBehaviour(orientation) == Widget.DimensionBehaviour.MATCH_CONSTRAINT && widget.dimensionRatio != 0.0f) {
            widget.group.addWidget(widget, orientation);
        }
        if (widget.anchors[baselineBeforeEnd].target != null && widget.anchors[baselineAfterEnd].target != null) {
            final Widget parent = widget.parent;
            if (widget.anchors[baselineBeforeEnd].target.owner == parent && widget.anchors[baselineAfterEnd].target.owner == parent) {
                widget.group.addWidget(widget, orientation);
            }
        }
        return maxChild;
    }

    /**
     * Only resolved widgets are moved. groupSize is the layout width or height for the matching
     * orientation.
     */
    public static void positionGroups(final List<WidgetGroup> list, final int orientation, final int groupSize) {
        final int count = list.size();
        for (int i = 0; i < count; ++i) {
            final List<Widget> widgets = list.get(i).getWidgets(orientation);
            for (final Widget w : widgets) {
                if (w.resolved) {
                    positionWidget(w, orientation, groupSize);
                }
            }
        }
    }
}
