/*
 * Splits a container's children into groups of widgets joined by constraints, measures each group
 * along each axis and places widgets directly, so that the full solver can be skipped when every
 * widget is simple enough. solveLayout resets the per-widget state, then resolveGroup walks the
 * anchors depth-first to gather connected widgets into ConstraintWidgetGroup objects;
 * handleUnresolvableWidget clears the skip flags for anything it cannot place. measureGroupSide
 * then starts measureWidgetSide from each group's start widgets and recurses through
 * resolution-node dependents, setting frames or relative offsets and queueing widgets per axis.
 * positionGroups finally passes the queued widgets to positionWidget, first with the container
 * width and then with its height. Orientation 0 uses width and 1 uses height, and anchors
 * 2*orientation and 2*orientation+1 are that axis's start and end sides.
 */
package android.support.constraint.solver.widgets;

import java.util.ArrayList;
import java.util.List;

public final class ConstraintSolver {
    /**
     * Sets a widget's place along one axis in one of three ways. If both sides are connected, the
     * bias offset plus the start margin goes to Optimizer and no frame is set here. If the widget
     * is a ratio MATCH_CONSTRAINT, it is sized from its ratio. Otherwise it is aligned back from
     * the container end: with containerSize 400, relative positioning 50 and length 100, the frame
     * is 250..350.
     */
    private static void positionWidget(final ConstraintWidget widget, final int orientation, final int containerSize) {
        final int start = 2 * orientation;
        final ConstraintAnchor startAnchor = widget.mListAnchors[start];
        final ConstraintAnchor endAnchor = widget.mListAnchors[start + 1];
        if (startAnchor.mTarget != null && endAnchor.mTarget != null) {
            int margin = computeBiasOffset(widget, orientation) + startAnchor.getMargin();
            Optimizer.setOptimizedWidget(widget, orientation, margin);

        } else if (widget.mDimensionRatio != 0f && widget.getDimensionBehaviour(orientation) == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            // applyRatioSize also stores the derived size on the widget, and the position is taken
            // from the start side's resolved offset.
            int size = applyRatioSize(widget);
            int position = (int)widget.mListAnchors[start].getResolutionNode().resolvedOffset;
            // The end node is resolved as start node plus size and marked RESOLVED, so later reads
            // of the end side agree with the frame set below.
            widget.mListAnchors[start + 1].getResolutionNode().resolvedTarget = widget.mListAnchors[start].getResolutionNode();
            widget.mListAnchors[start + 1].getResolutionNode().resolvedOffset = size;
            widget.mListAnchors[start + 1].getResolutionNode().state = ResolutionNode.RESOLVED;
            widget.setFrame(position, position + size, orientation);

        } else {
            final int frameEnd = containerSize - widget.getRelativePositioning(orientation);
            final int frameStart = frameEnd - widget.getLength(orientation);
            widget.setFrame(frameStart, frameEnd, orientation);
            Optimizer.setOptimizedWidget(widget, orientation, frameStart);
        }
    }

    /**
     * Derives one dimension from the other using mDimensionRatio, and checks the horizontal axis
     * before the vertical one. With height 100 and ratio 2, side 0 gives width 200 and any other
     * side gives 50. Vertically, side 1 multiplies the width instead. The int cast truncates.
     * Returns -1 and changes nothing when neither axis is MATCH_CONSTRAINT.
     */
    private static int applyRatioSize(ConstraintWidget widget) {
        int ratioSize = -1;

        if (widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (widget.mDimensionRatioSide == 0) {
                ratioSize = (int) (widget.getHeight() * widget.mDimensionRatio);
            } else {
                ratioSize = (int) (widget.getHeight() / widget.mDimensionRatio);
            }
            widget.setWidth(ratioSize);

        } else if (widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (widget.mDimensionRatioSide == 1) {
                ratioSize = (int) (widget.getWidth() * widget.mDimensionRatio);
            } else {
                ratioSize = (int) (widget.getWidth() / widget.mDimensionRatio);
            }
            widget.setHeight(ratioSize);
        }

        return ratioSize;
    }

    /**
     * Non-zero only when both sides on this axis target the parent. The free space is the parent
     * length minus both margins and the widget length, scaled by the bias: with parent 400,
     * margins 10 and 10, widget 100 and bias 0.5, the result is (400-20-100)*0.5 = 140. If the
     * widget overflows, the free space is negative and so is the offset.
     */
    private static int computeBiasOffset(final ConstraintWidget widget, final int orientation) {
        final int start = 2 * orientation;
        final ConstraintAnchor startAnchor = widget.mListAnchors[start];
        final ConstraintAnchor endAnchor = widget.mListAnchors[start + 1];

        if (startAnchor.mTarget != null && startAnchor.mTarget.mOwner == widget.mParent && endAnchor.mTarget != null && endAnchor.mTarget.mOwner == widget.mParent) {
            final int length = widget.mParent.getLength(orientation);
            float bias = orientation == 0? widget.mHorizontalBiasPercent:widget.mVerticalBiasPercent;
            final int widgetLength = widget.getLength(orientation);
            return (int)((length - startAnchor.getMargin() - endAnchor.getMargin() - widgetLength) * bias);
        }

        return 0;
    }

    public static void solveLayout(final ConstraintWidgetContainer layout) {
        final int flags = layout.getOptimizationLevel();
        // Grouped solving runs only when OPTIMIZATION_GROUPS is set. Otherwise all widgets form one group.
        if((flags & Optimizer.OPTIMIZATION_GROUPS) == Optimizer.OPTIMIZATION_GROUPS) {
            // Skipping the solver is assumed until handleUnresolvableWidget clears the flag, and
            // the wrap flags are reset so that they describe only this pass.
            layout.mSkipSolver = true;
            layout.mGroupsWrapOptimized = false;
            layout.mHorizontalWrapOptimized = false;
            layout.mVerticalWrapOptimized = false;
            final List<ConstraintWidget> widgets = layout.mChildren;
            final List<ConstraintWidgetGroup> groups = layout.mWidgetGroups;
            boolean isWrapContentWidth = layout.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
            boolean isWrapContentHeight = layout.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
            boolean isWrapContentLayout = isWrapContentWidth || isWrapContentHeight;
            // Membership, solver flags and resolution nodes must be reset before any walk, because
            // resolveGroup treats a non-null mBelongingGroup as already visited and adds
            // dependents to the nodes.
            groups.clear();
            for (final ConstraintWidget widget : widgets) {
                widget.mBelongingGroup = null;
                widget.mGroupsToSolver = false;
                widget.resetResolutionNodes();
            }
            for (final ConstraintWidget widget : widgets) {
                // Only widgets not reached by an earlier walk start a new group. A group added
                // here may later be merged into another one and removed from the list.
                if (widget.mBelongingGroup == null) {
                    final ConstraintWidgetGroup group = new ConstraintWidgetGroup(new ArrayList<ConstraintWidget>(), true);
                    groups.add(group);
                    // A false result arises only for wrap-content layouts. The partial grouping is
                    // then discarded in favour of one group holding all children, and the solver
                    // is re-enabled.
                    if (!resolveGroup(widget, group, groups, isWrapContentLayout)) {
                        resetToSingleGroup(layout);
                        layout.mSkipSolver = false;
                        return;
                    }
                }
            }
            // The wrap size is the largest extent of any single group on each axis, not the sum of
            // all groups.
            int wrapWidth = 0;
            int wrapHeight = 0;
            for (final ConstraintWidgetGroup group : groups) {
                wrapWidth = Math.max(wrapWidth, measureGroupSide(group, 0));
                wrapHeight = Math.max(wrapHeight, measureGroupSide(group, 1));
            }
            // The container becomes FIXED at the measured size, and the flags together with
            // mWrapFixedWidth record that this size came from the group measurement.
            if (isWrapContentWidth) {
                layout.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
                layout.setWidth(wrapWidth);
                layout.mGroupsWrapOptimized = true;
                layout.mHorizontalWrapOptimized = true;
                layout.mWrapFixedWidth = wrapWidth;
            }
            if (isWrapContentHeight) {
                layout.setVerticalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
                layout.setHeight(wrapHeight);
                layout.mGroupsWrapOptimized = true;
                layout.mVerticalWrapOptimized = true;
                layout.mWrapFixedHeight = wrapHeight;
            }
            // Positioning runs after any wrap size has been fixed, so positionWidget aligns
            // end-anchored widgets against the final width and height.
            positionGroups(groups, 0, layout.getWidth());
            positionGroups(groups, 1, layout.getHeight());
        } else {
            resetToSingleGroup(layout);
        }
    }

    /**
     * Replaces all groups with a single group built from the container's children list.
     */
    private static void resetToSingleGroup(final ConstraintWidgetContainer layout) {
        layout.mWidgetGroups.clear();
        layout.mWidgetGroups.add(0, new ConstraintWidgetGroup(layout.mChildren));
    }

    /**
     * Depth-first walk that puts a widget into the group and then follows the helper's members and
     * any anchors that target non-parent widgets. It returns false only when isWrapContentLayout
     * is set and some widget cannot be placed, and that false propagates up through every
     * recursive call.
     */
    private static boolean resolveGroup(final ConstraintWidget widget, final ConstraintWidgetGroup group, final List<ConstraintWidgetGroup> groups,
                                        final boolean isWrapContentLayout) {
        if (widget == null) {
            return true;
        }
        widget.mOptimizerMeasured = false;
        // The cast assumes the parent is a ConstraintWidgetContainer; any other parent type throws
        // ClassCastException.
        final ConstraintWidgetContainer layout = (ConstraintWidgetContainer)widget.mParent;

        // When the widget is already visited in another group, that group is merged into this one
        // by taking its members, its start lists and a cleared skip flag, and its members are
        // repointed. A visit within the same group returns at once, which ends cycles.
        if (widget.mBelongingGroup != null) {
            if (widget.mBelongingGroup != group) {
                group.mConstrainedGroup.addAll(widget.mBelongingGroup.mConstrainedGroup);
                group.mStartHorizontalWidgets.addAll(widget.mBelongingGroup.mStartHorizontalWidgets);
                group.mStartVerticalWidgets.addAll(widget.mBelongingGroup.mStartVerticalWidgets);
                if (!widget.mBelongingGroup.mSkipSolver) {
                    group.mSkipSolver = false;
                }
                groups.remove(widget.mBelongingGroup);
                for (final ConstraintWidget c : widget.mBelongingGroup.mConstrainedGroup) {
                    c.mBelongingGroup = group;
                }
            }
            return true;
        }

        // The widget is marked measurable up front; any later unresolvable case calls
        // handleUnresolvableWidget, which resets the flag.
        widget.mOptimizerMeasurable = true;
        group.mConstrainedGroup.add(widget);
        widget.mBelongingGroup = group;

        // A widget with no connections at all cannot be placed by this pass.
        if (widget.mLeft.mTarget == null && widget.mRight.mTarget == null && widget.mTop.mTarget == null && widget.mBottom.mTarget == null && widget.mBaseline.mTarget == null && widget.mCenter.mTarget == null) {
            handleUnresolvableWidget(layout, widget, group);
            if (isWrapContentLayout) {
                return false;
            }
        }

        // A widget connected on both vertical sides aborts grouping in wrap mode. Otherwise it is
        // unresolvable unless both sides target the parent.
        if (widget.mTop.mTarget != null && widget.mBottom.mTarget != null) {
            if (isWrapContentLayout) {
                handleUnresolvableWidget(layout, widget, group);
                return false;
            }
            if (widget.mTop.mTarget.mOwner != widget.mParent || widget.mBottom.mTarget.mOwner != widget.mParent) {
                handleUnresolvableWidget(layout, widget, group);
            }
        }

        if (widget.mLeft.mTarget != null && widget.mRight.mTarget != null) {
            if (isWrapContentLayout) {
                handleUnresolvableWidget(layout, widget, group);
                return false;
            }
            if (widget.mLeft.mTarget.mOwner != widget.mParent || widget.mRight.mTarget.mOwner != widget.mParent) {
                handleUnresolvableWidget(layout, widget, group);
            }
        }

        final boolean widthIsMatchConstraint = widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        final boolean heightIsMatchConstraint = widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        // Exactly one MATCH_CONSTRAINT axis with a ratio can be sized from the other axis. Any
        // other MATCH_CONSTRAINT case, whether both axes or one without a ratio, is unresolvable.
        if ((widthIsMatchConstraint ^ heightIsMatchConstraint) && widget.mDimensionRatio != 0.0f) {
            applyRatioSize(widget);
        } else if (widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            handleUnresolvableWidget(layout, widget, group);
            if (isWrapContentLayout) {
                return false;
            }
        }

        // The widget becomes a horizontal start point when its left and right anchors are free or
        // target only the parent: neither set, only one set to the parent, or both set to the
        // parent. Centered widgets, guidelines and helpers are excluded, and measureGroupSide
        // measures from these entries.
        if ((widget.mLeft.mTarget == null && widget.mRight.mTarget == null) || (widget.mLeft.mTarget != null && widget.mLeft.mTarget.mOwner == widget.mParent && widget.mRight.mTarget == null) || (widget.mRight.mTarget != null && widget.mRight.mTarget.mOwner == widget.mParent && widget.mLeft.mTarget == null) || (widget.mLeft.mTarget != null && widget.mLeft.mTarget.mOwner == widget.mParent && widget.mRight.mTarget != null && widget.mRight.mTarget.mOwner == widget.mParent)) {
            if (widget.mCenter.mTarget == null && !(widget instanceof Guideline) && !(widget instanceof Helper)) {
                group.mStartHorizontalWidgets.add(widget);
            }
        }

        if ((widget.mTop.mTarget == null && widget.mBottom.mTarget == null) || (widget.mTop.mTarget != null && widget.mTop.mTarget.mOwner == widget.mParent && widget.mBottom.mTarget == null) || (widget.mBottom.mTarget != null && widget.mBottom.mTarget.mOwner == widget.mParent && widget.mTop.mTarget == null) || (widget.mTop.mTarget != null && widget.mTop.mTarget.mOwner == widget.mParent && widget.mBottom.mTarget != null && widget.mBottom.mTarget.mOwner == widget.mParent)) {
            // The vertical start list also excludes baseline-connected widgets, since
            // measureWidgetSide reaches those through the baseline dependents.
            if (widget.mCenter.mTarget == null && widget.mBaseline.mTarget == null && !(widget instanceof Guideline) && !(widget instanceof Helper)) {
                group.mStartVerticalWidgets.add(widget);
            }
        }

        // Helpers are never placed here, but the widgets they reference are pulled into the same
        // group.
        if (widget instanceof Helper) {
            handleUnresolvableWidget(layout, widget, group);
            if (isWrapContentLayout) {
                return false;
            }
            final Helper helper = (Helper)widget;
            for (int i = 0; i < helper.mWidgetsCount; ++i) {
                if (!resolveGroup(helper.mWidgets[i], group, groups, isWrapContentLayout)) {
                    return false;
                }
            }
        }

        // Each anchor that targets a sibling links the two widgets. A center link makes the widget
        // unresolvable. Any other link registers this anchor as a dependent of its target, unless
        // the two anchors target each other, so that measureWidgetSide can walk from the target to
        // this widget.
        for (final ConstraintAnchor anchor : widget.mListAnchors) {
            if (anchor.mTarget != null) {
                if (anchor.mTarget.mOwner != widget.mParent) {
                    if (anchor.mType == ConstraintAnchor.Type.CENTER) {
                        handleUnresolvableWidget(layout, widget, group);
                        if (isWrapContentLayout) {
                            return false;
                        }
                    } else {
                        final ResolutionAnchor anchorNode = anchor.getResolutionNode();
                        if (anchor.mTarget != null && anchor.mTarget.mTarget != anchor) {
                            anchor.mTarget.getResolutionNode().addDependent(anchorNode);
                        }
                    }
                    if (!resolveGroup(anchor.mTarget.mOwner, group, groups, isWrapContentLayout)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Forces the solver to run for this group and for the whole layout, and excludes the widget
     * from measurement: measureWidgetSide returns 0 for it and positionGroups skips it.
     */
    private static void handleUnresolvableWidget(final ConstraintWidgetContainer layout, final ConstraintWidget widget, final ConstraintWidgetGroup group) {
        group.mSkipSolver = false;
        layout.mSkipSolver = false;
        widget.mOptimizerMeasurable = false;
    }

    /**
     * A group's extent on one axis is the largest measureWidgetSide result among its start
     * widgets, each measured from 0. tryToSetBounds is true unless only the end side is connected;
     * in that case the widget is measured from the end and positioned later.
     */
    private static int measureGroupSide(final ConstraintWidgetGroup group, final int orientation) {
        final int start = orientation * 2;
        final List<ConstraintWidget> widgets;
        if (orientation == 0) {
            widgets = group.mStartHorizontalWidgets;
        } else if (orientation == 1) {
            widgets = group.mStartVerticalWidgets;
        } else {
            widgets = null;
        }
        final int count = widgets.size();
        int measuredSize = 0;
        for (int i = 0; i < count; i++) {
            final ConstraintWidget widget = widgets.get(i);
            measuredSize = Math.max(measuredSize, measureWidgetSide(widget, orientation, widget.mListAnchors[start + 1].mTarget == null || (widget.mListAnchors[start].mTarget != null && widget.mListAnchors[start + 1].mTarget != null), 0));
        }
        group.mGroupDimensions[orientation] = measuredSize;
        return measuredSize;
    }

    /**
     * Returns how far from the container edge a widget and everything hanging from it reach, where
     * start is the offset of the leading side's target. An unmeasurable widget returns 0, which
     * also stops the recursion through it.
     */
    private static int measureWidgetSide(final ConstraintWidget widget, final int orientation, final boolean tryToSetBounds, final int start) {
        if (!widget.mOptimizerMeasurable) {
            return 0;
        }

        int measuredEnd = 0;
        int oppositeMax = 0;
        final boolean resolveWithBaseline = widget.mBaseline.mTarget != null && orientation == 1;

        final int leadingIndex;
        final int trailingIndex;
        final int postBaseline;
        final int preBaseline;
        // When measuring from the end, the leading and trailing anchors swap, and so do the two
        // parts of the height on either side of the baseline.
        if (tryToSetBounds) {
            preBaseline = widget.mBaselineDistance;
            postBaseline = widget.getHeight() - widget.mBaselineDistance;
            leadingIndex = orientation * 2;
            trailingIndex = leadingIndex + 1;
        } else {
            preBaseline = widget.getHeight() - widget.mBaselineDistance;
            postBaseline = widget.mBaselineDistance;
            trailingIndex = orientation * 2;
            leadingIndex = trailingIndex + 1;
        }
        final boolean reversed;
        final int direction;
        // The widget is reversed when only the trailing side is connected: it hangs back from that
        // side, so offsets are negated through direction -1.
        if (widget.mListAnchors[trailingIndex].mTarget == null || widget.mListAnchors[leadingIndex].mTarget != null) {
            reversed = false;
            direction = 1;
        } else {
            reversed = true;
            direction = -1;
        }
        int offset = 0;

        // For a vertically baseline-aligned widget, start is the baseline, so the top is found by
        // moving up by preBaseline.
        final int startBiased = resolveWithBaseline?start - preBaseline:start;

        final int margin = widget.mListAnchors[(reversed?trailingIndex:leadingIndex)].getMargin() * direction;
        final int marginWithBias = margin + computeBiasOffset(widget, orientation);
        // With start 0, margin 8, bias offset 140 and direction 1, widgetStart is 148.
        final int widgetStart = startBiased + marginWithBias;

        final int dimension = (orientation == 0 ? widget.getWidth() : widget.getHeight()) * direction;
        final int targetSide = reversed ? trailingIndex : leadingIndex;
        // Dependents on the side facing start are measured from widgetStart, and dependents on the
        // opposite side from widgetStart plus the signed dimension; each loop keeps the largest
        // reach.
        for (final ResolutionNode node : widget.mListAnchors[targetSide].getResolutionNode().dependents) {
            offset = Math.max(offset, measureWidgetSide(((ResolutionAnchor)node).myAnchor.mOwner, orientation, tryToSetBounds, widgetStart));
        }

        final int opposite = reversed ? leadingIndex : trailingIndex;
        for (final ResolutionNode node : widget.mListAnchors[opposite].getResolutionNode().dependents) {
            oppositeMax = Math.max(oppositeMax, measureWidgetSide(((ResolutionAnchor)node).myAnchor.mOwner, orientation, tryToSetBounds, dimension + widgetStart));
        }

        // measuredEnd adds the widget's own extent to the reach beyond its far side. When the
        // widget is aligned through its baseline, only the part below the baseline is added.
        if (resolveWithBaseline) {
            offset -= preBaseline;
            measuredEnd = oppositeMax + postBaseline;
        } else {
            measuredEnd = oppositeMax + ((orientation == 0 ? widget.getWidth() : widget.getHeight()) * direction);
        }

        // Vertically, widgets aligned to this widget's baseline are measured from the baseline
        // position. Their reach then replaces oppositeMax, which measuredEnd has already used.
        if (orientation == 1) {
            int baselineMax = 0;
            for (final ResolutionNode node : widget.mBaseline.getResolutionNode().dependents) {
                final ResolutionAnchor anchor = (ResolutionAnchor)node;
                if (direction != 1) {
                    baselineMax = Math.max(baselineMax, measureWidgetSide(anchor.myAnchor.mOwner, orientation, tryToSetBounds, postBaseline * direction + widgetStart));
                } else {
                    baselineMax = Math.max(baselineMax, measureWidgetSide(anchor.myAnchor.mOwner, orientation, tryToSetBounds, preBaseline + widgetStart));
                }
            }
            if (widget.mBaseline.getResolutionNode().dependents.size() > 0 && !resolveWithBaseline) {
                if (direction != 1) {
                    oppositeMax = baselineMax - postBaseline;
                } else {
                    oppositeMax = baselineMax + preBaseline;
                }
            } else {
                oppositeMax = baselineMax;
            }
        } else {
            oppositeMax = 0;
        }

        // With marginWithBias 148, offset 0, measuredEnd 100 and oppositeMax 0, the result is 248.
        final int maxChild = marginWithBias + Math.max(offset, Math.max(measuredEnd, oppositeMax));
        final int widgetEnd = widgetStart + dimension;
        // For a reversed widget, widgetEnd is below widgetStart, so the two are swapped to keep
        // the frame low-to-high. For example, widgetStart -8 and dimension -100 give the frame
        // -108..-8.
        final int leftOffset = direction == -1 ? widgetEnd : widgetStart;
        final int rightOffset = direction == -1 ? widgetStart : widgetEnd;

        // Bounds measured from the start are final now. Otherwise the offset is kept as relative
        // positioning and the widget is queued, so that positionWidget can align it against the
        // container end once the size is known.
        if (tryToSetBounds) {
            Optimizer.setOptimizedWidget(widget, orientation, leftOffset);
            widget.setFrame(leftOffset, rightOffset, orientation);
        } else {
            widget.mBelongingGroup.addWidgetsToSet(widget, orientation);
            widget.setRelativePositioning(leftOffset, orientation);
        }

        // Ratio-sized widgets and widgets connected to the parent on both sides are queued too,
        // because their final place depends on the container size.
        if (widget.getDimensionBehaviour(orientation) == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.mDimensionRatio != 0.0f) {
            widget.mBelongingGroup.addWidgetsToSet(widget, orientation);
        }
        if (widget.mListAnchors[leadingIndex].mTarget != null && widget.mListAnchors[trailingIndex].mTarget != null) {
            final ConstraintWidget parent = widget.mParent;
            if (widget.mListAnchors[leadingIndex].mTarget.mOwner == parent && widget.mListAnchors[trailingIndex].mTarget.mOwner == parent) {
                widget.mBelongingGroup.addWidgetsToSet(widget, orientation);
            }
        }
        return maxChild;
    }

    /**
     * For each group, hands the widgets queued for this axis to positionWidget, with groupSize as
     * the container length. Widgets marked unmeasurable after queueing are skipped.
     */
    public static void positionGroups(final List<ConstraintWidgetGroup> list, final int orientation, final int groupSize) {
        final int count = list.size();
        for (int i = 0; i < count; ++i) {
            final java.util.Set<ConstraintWidget> widgets = list.get(i).getWidgetsToSet(orientation);
            for (final ConstraintWidget w : widgets) {
                if (w.mOptimizerMeasurable) {
                    positionWidget(w, orientation, groupSize);
                }
            }
        }
    }
}
