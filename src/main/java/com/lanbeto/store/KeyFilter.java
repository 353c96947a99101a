/*
 * Holds one filter of a ranged query; Query's seven-argument buildQueryData reads m_keyData, takes
 * only the field at index m_keyDepth of the description, and adds it as a KeyField with m_rop.
 */
package com.lanbeto.store;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.ManagedObjectInputStream;
import com.lanbeto.platform.ManagedObjectStreamClass;

/**
 * Represents a filter on a single Key field in a ranged query.
 */
@SuppressWarnings("JavaDoc")
class KeyFilter
{
    KeyFilter(ManagedObjectStreamClass keyDescription,
              ManagedObjectInputStream keyData,
              int keyDepth,
              int rop)
    {
        m_keyDescription = keyDescription;
        m_keyData = keyData;
        m_keyDepth = keyDepth;
        // Stores the negated operator; for example, ObjSrv_GTE (3) becomes LT.
        m_rop = Query.mapFilterOp(rop);
    }

    final ManagedObjectStreamClass m_keyDescription;
    final ManagedObjectInputStream m_keyData;
    /**
     * Index into m_keyDescription.getFields(); a value outside that array throws
     * ArrayIndexOutOfBoundsException in buildQueryData.
     */
    final int m_keyDepth;
    final KeyComparisonOperator m_rop;
}
