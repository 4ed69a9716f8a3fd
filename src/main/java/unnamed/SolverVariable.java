/*
 * Variable record for a linear constraint solver, holding a type code, ids, a constant value and
 * the list of ArrayRows the variable appears in. addRowReference and removeRowReference keep that
 * list free of duplicates and in insertion order. removeFromAllRows substitutes a definition row
 * into each listed row through a short-lived variable of the library's own SolverVariable, then
 * empties the list. reset puts the ids, counts and flags back to their starting values.
 */
package unnamed;

import android.support.constraint.solver.ArrayRow;

import java.util.Arrays;

public final class SolverVariable {
    /**
     * Type codes stored in the type field. The constructor does not check them.
     */
    public static final class Type {
        public final static int UNRESTRICTED = 1;
        public final static int CONSTANT = 2;
        public final static int SLACK = 3;
        public final static int ERROR = 4;
        public final static int UNKNOWN = 5;
        private final static int[] ALL = {UNRESTRICTED, CONSTANT, SLACK, ERROR, UNKNOWN};

        protected Type() {
        }
    }

    private static int baseIdSeed;
    private static int nextId;
    private static int auxIdSeed;
    private static int extraIdSeed;
    private static int spareIdSeed;

    public int definitionId;
    int index;
    public int usageCount;
    public float constantValue;
    int type;
    private String name;
    float[] values;
    ArrayRow[] rowReferences;
    int rowReferenceCount;
    public int visitFlag;

    static
    {
        spareIdSeed = 1;
        extraIdSeed = 1;
        auxIdSeed = 1;
        SolverVariable.nextId = baseIdSeed = 1;

    }

    public SolverVariable( int solverVariableType )
    {
        definitionId = -1;
        index = -1;
        usageCount = 0;
        // Seven value slots, and room for eight row references, which addRowReference doubles when
        // full.
        values = new float[7];
        rowReferences = new ArrayRow[8];
        rowReferenceCount = 0;
        visitFlag = 0;
        type = solverVariableType;
    }

    static void bumpNextId()
    {
        SolverVariable.nextId++;
    }

    public final void addRowReference( ArrayRow solverRow )
    {
        // Linear scan by identity, so adding a row that is already listed does nothing.
        for (int i = 0; i < rowReferenceCount; i++) {
            if (rowReferences[i] == solverRow) {
                return;
            }
        }
        // Doubles the capacity when full. For example, the ninth row grows the array from 8 to 16
        // slots.
        if (rowReferenceCount >= rowReferences.length) {
            rowReferences = Arrays.copyOf(rowReferences, rowReferences.length * 2);
        }
        rowReferences[rowReferenceCount] = solverRow;
        rowReferenceCount++;
    }

    public final void removeRowReference( ArrayRow solverRow )
    {
        int count = rowReferenceCount;
        int i = 0;

        for (i = 0; i < count; i++) {
            if (rowReferences[i] == solverRow) {

                // Shifts later entries down one place to keep the order. For example, removing
                // index 1 of 4 copies entries 2 and 3 into slots 1 and 2. A row that is not listed
                // leaves the list unchanged.
                for (int j = 0; j < count - i - 1; j++) {
                    rowReferences[i + j] = rowReferences[i + j + 1];
                }

                 rowReferenceCount--;

                break;
            }
        }

        return;
    }

    /**
     * Substitutes the given row into each recorded row, then forgets every reference.
     */
    public final void removeFromAllRows( ArrayRow solverRow )
    {
        int count = rowReferenceCount;

        for ( int i = 0; i < count; i++ ) {
            updateFromRow( rowReferences[i], solverRow );
        }

        // Setting the count to zero after the loop drops every reference at once. Later adds
        // overwrite the old array slots.
        rowReferenceCount = 0;
    }

    /**
     * Substitutes the definition row into the given row. The solver's own substitution
     * (ArrayLinkedVariables.updateFromRow) is package-private, so a solver variable that lists
     * only this row applies it.
     */
    private static void updateFromRow( ArrayRow row, ArrayRow definition )
    {
        // The relay has no name and the UNKNOWN type, and it is thrown away after the call.
        android.support.constraint.solver.SolverVariable relay = new android.support.constraint.solver.SolverVariable(
                android.support.constraint.solver.SolverVariable.Type.UNKNOWN, null );
        relay.addToRow( row );
        relay.updateReferencesWithNewDefinition( definition );
    }

    /**
     * Sets the ids, counts, constant and flags back to their starting values, clears the name and
     * sets the type to UNKNOWN. The values array and the row array keep their contents and size.
     */
    public final void reset()
    {
        name = null;
        type = Type.UNKNOWN;
        usageCount = 0;
        definitionId = -1;
        index = -1;
        constantValue = 0f;
        rowReferenceCount = 0;
        visitFlag = 0;
        return;
    }

    public final String toString()
    {
        // Concatenating with an empty string gives "null" when no name is set, instead of
        // throwing.
        return name + "";
    }

}
