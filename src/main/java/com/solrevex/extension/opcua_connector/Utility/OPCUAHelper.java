package com.solrevex.extension.opcua_connector.Utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Columns;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;

import java.util.Arrays;

public class OPCUAHelper {

    /**
     * This is an array containing all IDs of possible numerical listed values. The number came from the Milo OPC-UA
     * library, it represents the ID of the data type of the node. By combining them to all possible numerical values,
     * the abstraction level is decreased.
     */
    public static final double[] NUMBER_TYPES = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    public static final double DATE_TYPE = 13;

    public static final double BOOLEAN_TYPE = 1;


    /**
     * This method takes the value attribute of an OPC UA node and try to parse it to a certain formating. As of now the
     * only transformations are for the number type, in this case doubles, and for booleans. The other formats are left
     * to be automatically assigned or inferred, since they are already correctly transformer. This might not hold for
     * the DateType (which will be an Integer)
     *
     * @param readTable
     * 		The Table containing the String Value
     * @param identifier
     * 		THe id of the OPC-UA
     * @param numNode
     * 		The number of the Column from the Table to be transformed
     * @param context
     * 		Belt Context
     * @return A Table where the column containing the OPC UA number based value is parsed to the corresponding number
     */
    public static Table parseOPCUATypes(Table readTable, double identifier, int numNode, Context context) {
        Column newTransformedColumn = null;
        // Any id from 2 to 11 is read as a number; Double::parseDouble throws if the cell text is
        // not numeric.
        if (Arrays.stream(NUMBER_TYPES).anyMatch((double value) -> value == identifier)) {
            newTransformedColumn =
                    readTable.transform(numNode).applyObjectToReal(String.class, Double::parseDouble, context).toColumn();
        }

        // Get the column containing the Data Value with applied transformations
        if (identifier == BOOLEAN_TYPE) {
            // The cells hold Java's text of a Boolean, so "true" becomes true and "false" false.
            newTransformedColumn = Columns.toBoolean(readTable.column(numNode), "true");
        }

        // Other ids leave the table unchanged. The replacement always targets "Data Value", so
        // numNode must point at that column.
        if (newTransformedColumn != null) {
            // Take column and replace old Data Value Column
            readTable =
                    Builders.newTableBuilder(readTable).replace("Data Value", newTransformedColumn).build(context);
        }
        return readTable;
    }

    public static String getTypeName(double type) {
        // binarySearch requires NUMBER_TYPES to stay sorted ascending; an unsorted array can miss
        // ids and fall through to the switch.
        if (Arrays.binarySearch(NUMBER_TYPES, type) >= 0) {
            return "Number";
        } else {
            // The cast truncates, so an id like 12.5 maps to "String"; -1 and unknown ids give
            // "Other".
            switch ((int) type) {
                case 1:
                    return "Boolean";
                case 12:
                    return "String";
                case 13:
                    return "DateTime";
                case 14:
                    return "GUID";
                case 15:
                    return "ByteString";
                case 16:
                    return "XML Element";
                case 17:
                    return "Node ID";
                case 18:
                    return "Expanded NodedID";
                case 19:
                    return "Status Code";
                case 20:
                    return "Qualified Name";
                case 21:
                    return "Localized Text";
                case 22:
                    return "Extension Object";
                case 23:
                    return "Data Value";
                case 24:
                    return "Variant";
                case 25:
                    return "Diagnostic Info";
                default:
                    return "Other";
            }
        }
    }
}
