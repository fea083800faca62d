/*
 * Visitor over value types: one boolean visit overload per type, chosen by the argument's static
 * type.
 */
package com.apptimize;

public interface TypeMatcher {
    boolean visit(StringType stringType);

    boolean visit(ArrayType arrayType);

    boolean visit(ObjectType objectType);

    boolean visit(BooleanType booleanType);

    boolean visit(FloatType floatType);

    boolean visit(IntegerType integerType);

    boolean visit(MetaType typeOfTypes);

    boolean visit(HashType hashType);
}
