package com.ys.lib_persistence.keyValue.core;

public final class TcnConstant {
    private TcnConstant() {
    }

    /**
     * The servers the setting "UseCustomerIP" can name. ProgramManager.getMachineId prefixes the
     * machine id with A to K by slot; slot 6 keeps its machine id under "V4_MACHINE_ID".
     */
    public static final String[] USE_TCN_OR_CUSTOMER_IP = {
            "TCN", "CUSTOMER_IP", "TCN_C", "CUSTOMER_IP_D", "TCN_E", "TCN_F",
            "TCN_V4", "TCN_H", "TCN_I", "TCN_J", "TCN_K"
    };
}
