/*
 * Pairs one MachineHardwareInfo with a list of MachineProgramInfo entries. Both start null and are
 * stored and returned as the same object references, with no copying.
 */
package app.machine.model;

import java.util.List;

public class MachineInfo {
    private MachineHardwareInfo machineHardwareInfo;
    private List<MachineProgramInfo> machineProgramInfos;

    public MachineHardwareInfo getMachineHardwareInfo() {
        return this.machineHardwareInfo;
    }

    public List<MachineProgramInfo> getMachineProgramInfos() {
        return this.machineProgramInfos;
    }

    public void setMachineHardwareInfo(MachineHardwareInfo machineHardwareInfo) {
        this.machineHardwareInfo = machineHardwareInfo;
    }

    public void setMachineProgramInfos(List<MachineProgramInfo> machineProgramInfos) {
        this.machineProgramInfos = machineProgramInfos;
    }

    @Override
    public String toString() {
        // Builds its text from the nested objects' own toString output, and a null member or list
        // prints as null.
        return "MachineInfo{machineHardwareInfo=" + this.machineHardwareInfo + ", machineProgramInfos=" + this.machineProgramInfos + '}';
    }
}
