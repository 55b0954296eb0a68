package seltevo.billing.server.tariff;

/**
 * Rounding rule for session times in an inclusive [from, to] range with a quantum; to of 0 leaves
 * the range open above, so (60, 0, 10) matches 60 and beyond.
 */
class RoundRule
{
    private int quantum;
    private int from;
    private int to;

    public RoundRule(int from, int to, int quantum)
    {
        this.from = from;
        this.to = to;
        this.quantum = quantum;
    }

    public boolean isCoinside(int sessionTime)
    {
        if (sessionTime >= from && (sessionTime <= to || to == 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getQuantum()
    {
        return quantum;
    }
}
